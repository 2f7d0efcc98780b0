/*
 * Shares a vCard received through EXTRA_STREAM as an MMS. onCreate seeds per-operator MMSC, proxy
 * and port preferences, fills the recipient, attachment and text views, and wires the send button.
 * A tap requests the mobile MMS feature: if it is already active the sending task starts at once,
 * otherwise ConnectivityBroadcastReceiver starts it when a connected TYPE_MOBILE_MMS broadcast
 * arrives. mListening and mSending are shared by the click path, the receiver and the task so that
 * one send runs per tap. The task encodes the message, posts it to the stored MMSC, releases
 * connectivity, then either finishes or offers the APN settings dialog.
 */
package com.raltavel.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltavel.data.ContactsAutoCompleteCursorAdapter;
import com.raltavel.fragment.ConfirmationDialogFragment;
import com.raltavel.fragment.DontShowAgainDialog;
import com.raltavel.mmsengine.MMContent;
import com.raltavel.mmsengine.MMEncoder;
import com.raltavel.mmsengine.MMEncoderException;
import com.raltavel.mmsengine.MMMessage;
import com.raltavel.mmsengine.MMResponse;
import com.raltavel.mmsengine.MMSender;
import com.raltavel.mmsengine.MMSenderException;
import com.raltavel.util.ApnHelper;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.Logger;
import com.raltavel.util.Verify;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

/**
 * Acts as the delegate for both dialog fragments it shows; each callback checks the dialog tag, so
 * one activity can tell the settings prompt from the "don't show again" notice.
 */
public class MmsActivity extends SherlockFragmentActivity implements ConfirmationDialogFragment.ConfirmationDialogFragmentDelegate, DontShowAgainDialog.DontShowAgainDialogFragmentDelegate {

	private static final String TAG = "MmsActivity";
	/**
	 * Used both to start and to stop the "enableMMS" feature, so the stop in endMmsConnectivity
	 * always goes to the same manager.
	 */
	private ConnectivityManager mConnMgr;
	/**
	 * Created in onCreate but registered only between onResume and onPause, so broadcasts that
	 * arrive while paused are never seen.
	 */
	private ConnectivityBroadcastReceiver mReceiver;
	private Uri mVcardUri;
	/**
	 * Created lazily by createWakeLock and held only while MMS connectivity is requested.
	 */
	private PowerManager.WakeLock mWakeLock;
	boolean mDontShowDialogAgain = false;
	
	/**
	 * Written by the receiver on every accepted broadcast and read only for logging.
	 */
	private NetworkState mState = NetworkState.UNKNOWN;
	/**
     * A flag indicating if we're in the middle of sending an MMS. If we're not,
     * then ignore broadcast intents for CONNECTIVITY_ACTION.
     */
    private boolean mListening;
    /**
     * NetworkInfo from the most recent accepted connectivity broadcast; onReceive checks its type
     * and connected state before sending.
     */
    private NetworkInfo mNetworkInfo;
    /**
     * Set true just before a sending task starts and reset when it ends, so repeated connected
     * broadcasts cannot start a second task.
     */
    private boolean mSending;

    public enum NetworkState
    {
    	UNKNOWN,
    	CONNECTED,
    	NOT_CONNECTED
    };
	
	private MultiAutoCompleteTextView m_Recipients = null;
	private ListView	m_vCardDisplay = null;
	/**
	 * Rows of the attachment list; each array holds a label at index 0 and a value at index 1, as
	 * VCardAdapter expects.
	 */
	ArrayList<String[]> m_vCardEntryList = null;
	VCardAdapter m_vCardAdapter = null;
	EditText m_Message = null;
	/**
	 * Last path segment of the shared URI; attachVcard turns it into the part's content location.
	 */
	private String mAttachment = "";

	
	private Button mSendMmsButton;
	private ProgressDialog mProgress;
	private static final int MENU_SETTINGS = 10001;

	/**
	 * Dialog tags matched case-insensitively in the delegate callbacks to route OK presses.
	 */
	private static final String MMS_SETTINGS_DIALOG_TAG = "DialogSettings";
	private static final String DONT_SHOW_AGAIN_DIALOG_TAG = "DontShowDialog";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mms_activity);
		
		// Runs before the extras are checked, so operator settings are seeded, or the settings
		// dialog is shown, even when the activity finishes at once.
		loadDefaultApnSettings();
		
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		
		// Without a stream there is nothing to send, so the activity ends before any view, cursor
		// or receiver is set up; onDestroy's null check on m_Recipients covers this path.
		if (extras != null && extras.containsKey(Intent.EXTRA_STREAM))
		{
			mVcardUri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);
		}
		else
		{
			finish();
			return;
		}
		
        carriersDialog();
		
		m_Recipients = (MultiAutoCompleteTextView)findViewById(R.id.mms_recipients);

		// Columns the contacts adapter reads; _ID is needed by any CursorAdapter.
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone._ID,
		         ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
		         ContactsContract.CommonDataKinds.Phone.NUMBER,
		         ContactsContract.CommonDataKinds.Phone.TYPE,
		         ContactsContract.CommonDataKinds.Phone.LABEL} ;

		        // Rows lacking a name or number are filtered out; the cursor stays open for the
		        // adapter and is released in onDestroy.
		        Cursor c = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, 
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " IS NOT NULL AND " +
                ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL", null, null);
		
		ContactsAutoCompleteCursorAdapter adapter = new ContactsAutoCompleteCursorAdapter(this, c);
		m_Recipients.setAdapter(adapter);
		// The comma tokenizer ends each chosen contact with ", ", which is the separator
		// setMessage splits on.
		m_Recipients.setTokenizer(new  MultiAutoCompleteTextView.CommaTokenizer());

		m_vCardEntryList = new ArrayList<String[]>();
		m_vCardAdapter= new VCardAdapter(this, R.layout.vcard_list_entry, m_vCardEntryList);
		m_vCardDisplay =(ListView)findViewById(R.id.mms_vcard_display);
		m_vCardDisplay.setAdapter(m_vCardAdapter);
		
		// The row shows the file name only; for example, a URI ending in /cards/me.vcf yields
		// "me.vcf" both here and in mAttachment.
		String[] firstEntry = {getString(R.string.mms_attachment_label),mVcardUri.getLastPathSegment()};
		mAttachment = mVcardUri.getLastPathSegment();
		Logger.d("MATTACHMENT", mAttachment);
		m_vCardAdapter.add(firstEntry); // inserting attachment name on first place
		
		m_Message = (EditText)findViewById(R.id.mms_message);
		
		String subject = new String();
		String signatureAndBody = new String();
		
		if (extras.containsKey(Intent.EXTRA_SUBJECT))
		{
			subject = extras.getString(Intent.EXTRA_SUBJECT);
		}
		if (extras.containsKey(Intent.EXTRA_TEXT))
		{
			signatureAndBody = extras.getString(Intent.EXTRA_TEXT);
		}
		// Subject and body are joined by a blank line: subject "Hi" and text "Body" give
		// "Hi\r\n\r\nBody". With neither extra the field still holds "\r\n\r\n", so it is not
		// empty and attachVcard adds a text part.
		m_Message.setText(subject+"\r\n\r\n"+signatureAndBody);
		
		mSendMmsButton = (Button)findViewById(R.id.mms_send_button);
		mSendMmsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					initiateMmsSending();
			}
		});
		
		// The receiver is only constructed here; onResume registers it.
		mConnMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		mReceiver = new ConnectivityBroadcastReceiver();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	  // Adds a single settings item that is always shown in the action bar.
	  menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings)
      .setIcon(R.drawable.settings)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
	return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        case MENU_SETTINGS:
        	// Opens the preferences screen where the per-operator MMSC, proxy and port are edited.
        	Intent i = new Intent (this, MmsApnPreferenceActivity.class);
            startActivity(i);

            
        default: break;
	    }
	return super.onOptionsItemSelected(item);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        
    	// Registration is paired with the unregisterReceiver call in onPause.
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	registerReceiver(mReceiver, intentFilter);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
        // Starts a FlurryHelper session and timed event that onStop ends, so the two calls must
        // stay paired.
        FlurryHelper.startSession(this);
		FlurryHelper.logEvent("MMS screen", true);
		FlurryHelper.addTimeForegroundArrayList();
    }
    
    @Override
    public void onStop(){
    	super.onStop();
		FlurryHelper.endTimedEvent("MMS screen");
        FlurryHelper.endSession(this);
    }

    @Override
    protected void onPause() {
        // Must mirror the registration in onResume; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
		FlurryHelper.addTimeStoppedArrayList();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The recipients' adapter holds the contacts cursor; changeCursor closes it
        if (m_Recipients != null) {
            ((ContactsAutoCompleteCursorAdapter) m_Recipients.getAdapter()).changeCursor(null);
        }
        super.onDestroy();
    }
	
	
	/**
	 * Arms the receiver by setting mListening, and clears mSending so that the first connected MMS
	 * broadcast may start the task. A result of 0 means the APN is already up and sending starts
	 * here; 1 means the request has started and the receiver takes over. Any other result arrives
	 * as an IOException, which releases connectivity and shows its message in a toast.
	 */
	private void initiateMmsSending() {
        mListening = true;
        mSending = false;
		try {
            int result = requestMmsConnectivity();
            
			// The dialog cannot be cancelled by the user; only onPostExecute or onCancelled
			// dismiss it, so every task path must reach one of them.
			mProgress = new ProgressDialog(this.getWindow().getContext());
			mProgress.setCancelable(false);
			mProgress.setIndeterminate(true);
			mProgress.setTitle(R.string.dialog_progress_send_title);
			mProgress.setMessage(getString(R.string.dialog_sending_message));
			mProgress.show();
            
			if (result != 0) {
                Logger.v(TAG, "Extending MMS connectivity returned " + result +
                        " instead of APN_ALREADY_ACTIVE");
                // Just wait for connectivity startup without
                // any new request of APN switch.
                return;
            } else {
            	FlurryHelper.logEvent("Card shared via MMS");
            	// The APN is already up, so no connectivity broadcast will start the task.
            	mSending = true;
            	new SendMmsUsingNokiaApi().execute();
            }
            
        } catch (IOException e) {
        	endMmsConnectivity();
        	Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Creates the wake lock before the request and acquires it only for results 0 and 1, which are
     * returned to the caller. Every other result throws IOException, leaving the lock created but
     * not held.
     */
    protected int requestMmsConnectivity() throws IOException {
        createWakeLock();

        int result = mConnMgr.startUsingNetworkFeature(
                ConnectivityManager.TYPE_MOBILE,
                "enableMMS");
        Logger.v(TAG, "requestMmsConnectivity: result= " + result);

        switch (result) {
        case 0: // APN already active
        case 1: // APN request started
            acquireWakeLock();
            break;
            
        default:
            throw new IOException("Cannot establish MMS connectivity");
        }
       return result;
    }
    
    
    /**
     * As its name indicates, <code>endMmsConnectivity</code> ends MMS connectivity.
     */
    protected void endMmsConnectivity() {
        Logger.v(TAG, "endMmsConnectivity");
        if (mConnMgr != null) {
        	mConnMgr.stopUsingNetworkFeature(
        	                ConnectivityManager.TYPE_MOBILE, "enableMMS");
        }
        releaseWakeLock();
    }

    
    /**
     * Creates the PowerManager.WakeLock which will be held for MMS connectivity
     */
    private void createWakeLock() {
        // Create a new wake lock if we haven't made one yet.
        if (mWakeLock == null) {
        	PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        	mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS Connectivity");
            // Not reference counted, so acquiring again on a second send still needs only the
            // single release in releaseWakeLock.
            mWakeLock.setReferenceCounted(false);
        }
    }

    /**
     * Ensures that the PowerManager.WakeLock is acquired.
     */
    
    private void acquireWakeLock() {
        mWakeLock.acquire();
    }

    /**
     * Ensures that if the PowerManager.WakeLock is held, it will be released.
     */
    private void releaseWakeLock() {
        // Skips the release when no send ever created the lock or when it is not currently held.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
    
    
    /**
     * Fills the m-send-req headers. One random UUID serves as both message id and transaction id,
     * and the date is taken at build time. The header byte values and the fixed "New contact"
     * subject are written as they stand.
     */
    private void setMessage(MMMessage mm) {
		mm.setVersion((byte) 0x93);
		mm.setMessageType((byte) 0x80); // m-send-req
		String messageID = UUID.randomUUID().toString();
		mm.setMessageId(messageID); // setting message ID to random value
		mm.setTransactionId(messageID);
	    mm.setDate(new Date(System.currentTimeMillis()));
	    mm.setFrom("15550100000"+"/TYPE=PLMN");
	        
		String singleNumberRegex = "\\+?[0-9]+"; 
		
		// Each token is reduced to a number. Without '<', the whole token must match \+?[0-9]+.
		// With '<', the text between the last '<' and the last '>' is taken. For example, "Ann Lee
		// <+12 34>" becomes "AnnLee<+1234>" and gives "+1234", while "12-34" fails the pattern and
		// is dropped. The trailing ", " left by the tokenizer adds no token, because split drops
		// trailing empty strings. If no token is valid, the message gets no To address.
		for (String destination: m_Recipients.getText().toString().split(", *")) { // recipients are separated by a comma followed by any number of spaces
			String extractedNumber = null;
			Logger.i("MmsActivity: ", "Found contact : "+destination);
			
			// Spaces are removed before matching, so numbers typed with spaces such as "+12 34"
			// still pass the digit pattern.
			destination = destination.replaceAll(" ", "");
			int indexOfMarkerOfBeginningOfDestination = destination.lastIndexOf("<");
			
			if (indexOfMarkerOfBeginningOfDestination == -1)
			{
				if (destination.matches(singleNumberRegex))
			  	{
			  		extractedNumber = destination;
			  	}
			}
			else
			{
				int indexOfMarkerOfEndOfDestination = destination.lastIndexOf(">");
				if (indexOfMarkerOfEndOfDestination != -1)
				{
					extractedNumber = destination.substring(indexOfMarkerOfBeginningOfDestination + 1,indexOfMarkerOfEndOfDestination);
				}
			}
			// Covers both branches: text taken from inside angle brackets is validated here too,
			// so a name such as "<Ann>" is rejected.
			if (extractedNumber != null && extractedNumber.matches(singleNumberRegex)) // if number is valid add it to array of recipients
			{
				mm.addToAddress(extractedNumber + "/TYPE=PLMN");
				Logger.i("MmsActivity: ", "Added number to send list : "+ extractedNumber);
			}
		}
		mm.setDeliveryReport(false);
		mm.setReadReply(false);
		mm.setSenderVisibility((byte) 0x81);
		mm.setSubject("New contact");
		mm.setMessageClass((byte) 0x80);
		mm.setPriority((byte) 0x80);
		mm.setContentClass((byte) 0x86);
		// A multipart type, because attachVcard adds the vCard part and, when the text field is
		// not empty, a text part before it.
		mm.setContentType("application/vnd.wap.multipart.mixed");
	}
    
    
    /**
     * Reads the whole vCard into memory in 1 KB chunks. If opening or reading fails, the exception
     * is only printed, and whatever bytes were read, possibly none, are still attached. The text
     * part is added before the vCard part, so the parts keep that order in the message.
     */
    private void attachVcard(MMMessage mm)
    {
   		ByteArrayOutputStream baos = new ByteArrayOutputStream();
   		
   		InputStream inputStream = null;
		try {
			inputStream = getContentResolver().openInputStream(mVcardUri);
			byte[] buffer = new byte[1024];
			int l;
			while((l = inputStream.read(buffer)) != -1)
			{
				baos.write(buffer, 0, l);
			}

			baos.flush();
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        // Set up custom text message first
        if (m_Message.length() > 0) { // only add text message if it is not empty
	        // Encodes with the platform default charset, while the part type declares no charset.
	        byte[] customMessageData = m_Message.getText().toString().getBytes();
	        MMContent customMessageContent = new MMContent();
	        customMessageContent.setContent(customMessageData, 0, customMessageData.length);
	        customMessageContent.setType("text/plain");
	        customMessageContent.setContentId("<text_0.txt>");

	        mm.addContent(customMessageContent); // adding text content
        }
        
        MMContent vCardContent = new MMContent();
        byte[] contentData = baos.toByteArray();
        vCardContent.setContent(contentData, 0, contentData.length);
        vCardContent.setType("text/x-vCard");
        String contentLocation = mAttachment;
        
        try {
			// The round trip keeps only what US-ASCII can carry; the replacements below then turn
			// spaces and question marks into underscores, so "my card?.vcf" becomes
			// "my_card_.vcf".
			contentLocation = new String(mAttachment.getBytes("US-ASCII"), "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	        
        // don't use spaces or question marks in the file name
        contentLocation=contentLocation.replace(' ', '_');
        contentLocation=contentLocation.replace('?', '_');
        
        vCardContent.setContentLocation(contentLocation);
        
        mm.addContent(vCardContent);
    }
    
	
	/**
	 * Accepts either a URL or a bare host: any string containing "http" has its host extracted
	 * first. The host is resolved to an int address through Verify, where -1 is treated as
	 * unknown, and a route is requested over TYPE_MOBILE_MMS. Every failure, including any
	 * exception, returns false; the caller then reports 503.
	 */
	private boolean ensureRouteToHost(String urlString) {
		try {
            ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

            String host = urlString;

            if (urlString.contains("http"))
            {
            	host = Verify.extractHostAddress(urlString);
            }
            int inetAddr = Verify.lookupHost(host);
            if (inetAddr == -1) {
                Logger.i(TAG, "Cannot establish route for " + host + ": Unknown host");
                return false;
            } else {
                if (!connMgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_MMS, inetAddr)) {
                	Logger.i(TAG, "Cannot establish route to address: " +inetAddr);
                	return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        
        return false;
    }

	/**
	 * Encodes the message on the UI thread in onPreExecute, because that step reads the recipient
	 * and message views. It sends over HTTP in doInBackground and cleans up in onPostExecute or
	 * onCancelled. Both the click path and the receiver start it, always after setting mSending.
	 */
	private class SendMmsUsingNokiaApi extends AsyncTask<Void, Void, Integer> {
		private static final String HDR_KEY_CONTENT_TYPE = "Content-Type";
		private static final String HDR_KEY_ACCEPT = "Accept";

		private static final String HDR_KEY_USER_AGENT = "User-Agent";
		private static final String HDR_KEY_ACCEPT_LANGUAGE = "Accept-Language";
		
		/**
		 * Operator code used as the suffix of the preference keys; it must match the suffix
		 * loadDefaultApnSettings writes under.
		 */
		private String mcc_mnc = "";
		
		private static final String DEFAULT_USER_AGENT = "Android-Mms/2.0";
		private static final String HDR_VALUE_ACCEPT = "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic";
		
        private MMEncoder mEncoder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            /**
             * Getting the operator MCC/MNC from the system
             */
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
         	
           	// With no operator this stays empty, and the keys read later become bare prefixes such
           	// as "sbc_mms_center_url_".
           	if (tm.getNetworkOperator()!= null)
           	     mcc_mnc = tm.getNetworkOperator();
           	
           	mcc_mnc = mcc_mnc.trim();
           	
            try {
                MMMessage mm = new MMMessage();

                setMessage(mm);
                attachVcard(mm);
                mEncoder = new MMEncoder();
                mEncoder.setMessage(mm);
                mEncoder.encodeMessage();
                
            } catch (MMEncoderException e) {
                // Cancelling here stops the task from sending an unencoded message; cleanup then
                // runs through onCancelled instead of onPostExecute.
                cancel(true);
            };
            
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // -1 marks a cancelled task; if it ever reaches onPostExecute, only the flags are
            // reset.
            if (isCancelled())
            {
            	return -1;
            }
            
            byte[] out = mEncoder.getMessage();
            
            
            String serverAddress = "";
            String proxyAddress = "";
            int port = 80; // set port to 80 if it is not defined
            
            MMSender sender = new MMSender();
            
			MMResponse response;

            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Keys join a fixed prefix with the operator code, so mcc_mnc "12345" reads
            // "sbc_mms_center_url_12345". A missing MMSC gives an empty URL.
            serverAddress = defaultPrefs.getString("sbc_mms_center_url_"+mcc_mnc, "");
            proxyAddress = defaultPrefs.getString("sbc_mms_proxy_"+mcc_mnc, "");
			// The proxy is normalised through Verify before it is used for both the route check
			// and the connection.
			proxyAddress = Verify.removeLeadingZeroesFromIpAddress(proxyAddress);
            // "80" applies only when the key is missing; Integer.valueOf needs the stored value to
            // be a plain decimal integer.
            String portString = defaultPrefs.getString("sbc_mms_port_"+mcc_mnc, "80"); // setting port to 80 if it is not defined
            port = Integer.valueOf(portString);
            
            Logger.d(TAG,"Trying to send MMS using MMSC = "+serverAddress+", port = "+port+", proxy = "+proxyAddress+", mcc_mnc = "+mcc_mnc);
            
            
            try {
            	
            	boolean useProxy = false;
            	
            	// Only a non-blank proxy is used. The route check below targets the proxy when
            	// there is one, and the MMSC URL otherwise.
            	if (proxyAddress != null && proxyAddress.trim().length() != 0)
            	{
            		useProxy = true;
            	}

            	// Check if we can use MMSC server and don't send request to invalid server.
            	boolean IsRouteToHostFound = ensureRouteToHost(useProxy ? proxyAddress : serverAddress);
            	
            	if (!IsRouteToHostFound)
            	{
            		// 503 signals that no route to the host could be established
            		return 503;
            	}
            	
            	sender.setMMSCURL(serverAddress);
            	
            	sender.addHeader(HDR_KEY_CONTENT_TYPE, "application/vnd.wap.mms-message");
            	sender.addHeader(HDR_KEY_ACCEPT, HDR_VALUE_ACCEPT);
            	sender.addHeader(HDR_KEY_USER_AGENT, DEFAULT_USER_AGENT);
            	sender.addHeader(HDR_KEY_ACCEPT_LANGUAGE, Verify.getHttpAcceptLanguage());
            	
            	// The encoded bytes go to the MMSC URL, through the proxy if useProxy is set. The
            	// HTTP response code becomes the task result after the headers are logged.
            	response = sender.send(out, useProxy, proxyAddress, port);
            	Logger.d(TAG, "Message sent to " + sender.getMMSCURL());
            	Logger.d(TAG, "Response code: " + response.getResponseCode() + " " + response.getResponseMessage());
                for (Enumeration<String> e = response.getHeadersList(); e.hasMoreElements();) {
                    String hdr = e.nextElement();
                    String val = response.getHeaderValue(hdr);
                    Logger.d(TAG, hdr + ": " + val);
                }
                return response.getResponseCode();
            } catch (MMSenderException mse) {
            	Logger.e(TAG, "MMSC: "+serverAddress);
            	Logger.e(TAG, "MMS proxy: "+proxyAddress);
            	Logger.e(TAG, "MMS port: "+port);
            	Logger.e(TAG, mse.getMessage());
            	// Send failures become 400, so onPostExecute takes its failure branch and offers
            	// the APN settings dialog.
            	return 400;
            }
            
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // call this prior to finishing activity
            endMmsConnectivity();
            
            mProgress.dismiss();

            switch (result) {
            case -1:
                mSending = false;
                mListening = false;
                break;
            case 200:
            case 204:
                mSending = false;
                mListening = false;
            	Toast.makeText(getApplicationContext(), R.string.msg_message_sent, Toast.LENGTH_SHORT).show();
            	finish();
            	break;
            default:
                mSending = false;
                mListening = false;
            	Toast.makeText(getApplicationContext(),"Sending failed with response code " + result + "!", Toast.LENGTH_LONG).show();
            	callMmsDialogForApnSettings();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            endMmsConnectivity();
            
            mProgress.dismiss();
            
            mSending = false;
            mListening = false;
        }
        
    }
	
	/**
	 * Registered receivers run on the main thread, as do the click handler and the task callbacks,
	 * so the check-and-set of mSending here cannot interleave with initiateMmsSending.
	 */
	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {

		// Starts sending once the MMS network is connected
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            // Broadcasts outside a send attempt are ignored; this includes those after a task has
            // ended, since the task clears mListening.
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || !mListening) {
                Logger.w(TAG, "onReceived() called with " + mState.toString() + " and " + intent);
                return;
            }

            boolean noConnectivity =
                intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (noConnectivity) {
                mState = NetworkState.NOT_CONNECTED;

            } else {
                mState = NetworkState.CONNECTED;
            }

            mNetworkInfo = (NetworkInfo)intent.getParcelableExtra(
                    ConnectivityManager.EXTRA_NETWORK_INFO);
            // Broadcasts for other network types, such as Wi-Fi or default mobile data, carry on
            // waiting instead of triggering a send.
            if (mNetworkInfo == null || 
                    mNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE_MMS) {
                Logger.v(TAG, "type is not TYPE_MOBILE_MMS, bail");
                return;
            }

            if (!mNetworkInfo.isConnected()) {
                Logger.v(TAG, "TYPE_MOBILE_MMS not connected, bail");
                return;
            }

            Logger.v(TAG, "connected...");

            // Only the first connected MMS broadcast of an attempt starts the task; later ones
            // find mSending already true.
            if (!mSending) {
                mSending = true;
                SendMmsUsingNokiaApi task = new SendMmsUsingNokiaApi();
                task.execute();

            }
            
		}
	}
	
	/**
	 * Shows each String[] row as a label and a value. m_EntryList is the same list given to the
	 * superclass, so rows added through add() appear here.
	 */
	private class VCardAdapter extends ArrayAdapter<String[]>
	{

		Context m_Context = null;
		ArrayList<String[]> m_EntryList = null;
		int m_Layout = 0;
		
	    public VCardAdapter(Context context, int layoutResourceId,  ArrayList<String[]> data)
	    {
	    	super(context, layoutResourceId, data);
	    	m_Context = context;
	    	m_EntryList = data;
	    	m_Layout = layoutResourceId;
	    }
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list offers one and inflates only when none is
			// given.
			View view =convertView;
			
			if (view == null )
			{
		        LayoutInflater layoutInflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    view = layoutInflater.inflate(m_Layout, null);
		    
			}
			String[] vcardFieldEntry = super.getItem(position);
			if (vcardFieldEntry != null)
			{
				TextView vCardFieldName = (TextView)view.findViewById(R.id.vCardFieldName);
				TextView vCardFieldValue = (TextView)view.findViewById(R.id.vCardFieldValue);
				// Rows whose layout lacks either text view are returned unfilled instead of
				// throwing.
				if (vCardFieldName != null && vCardFieldValue != null)
				{
					vCardFieldName.setText(m_EntryList.get(position)[0]);
					vCardFieldValue.setText(m_EntryList.get(position)[1]);
				}
			}
		    
			return view;
		}
		
	}

	@Override
	public void onOkPressed(String tag) {
		// Only the APN settings prompt acts on OK, by opening the same preferences screen as the
		// menu item.
		if (tag.equalsIgnoreCase(MMS_SETTINGS_DIALOG_TAG))
		{
			Intent i = new Intent (getApplicationContext(), MmsApnPreferenceActivity.class);
			startActivity(i);
		}
	}

	@Override
	public void onCancelPressed(String tag) {

	}

	@Override
	public void onOkPressed(String tag, boolean checkBoxChecked) {
        if(tag.equalsIgnoreCase(DONT_SHOW_AGAIN_DIALOG_TAG) && checkBoxChecked){
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putBoolean("dont_show_mms_dialog_again_key", true);
        	editor.commit();
        }
	}

	@Override
	public void onCancelPressed(String tag, boolean checkBoxChecked) {

	}

	/**
	 * Does nothing when an MMSC is already stored for the current operator code. Below API 17 it
	 * takes the first APN, in list order, whose MMSC is not blank, stores that APN's MMSC and any
	 * non-empty proxy and port, and returns. Otherwise it falls back to the operator string
	 * resources; an empty resource MMSC stores nothing and shows the settings prompt, so the next
	 * launch tries again.
	 */
	private void loadDefaultApnSettings()
	{
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
     
        String network_mcc_mnc;
       	if (tm.getNetworkOperator()!= null)
       	{
       		network_mcc_mnc = tm.getNetworkOperator();
       	}
       	else
       	{
       		network_mcc_mnc = "";
       	}
		network_mcc_mnc = network_mcc_mnc.trim();

		// The operator code is used only as a key suffix here; entries for other operators are
		// kept.
		String mcc_mnc = network_mcc_mnc;

		Logger.d(TAG, "Loading default MMS settings. Operator MCCMNC = "+mcc_mnc);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = sharedPreferences.edit();
        
		if (!sharedPreferences.contains("sbc_mms_center_url_"+mcc_mnc)) // setting up the default value here
		{

			String mmsCenterUrl;
			String mmsProxy;
			String mmsPort;
			if (Build.VERSION.SDK_INT < 17)
			{
				ApnHelper apnHelper = new ApnHelper(getApplicationContext());
				
				List<ApnHelper.Apn> results = apnHelper.getMmsApns();
				
				for(int j=0; j<results.size(); j++)
				{
					mmsCenterUrl = results.get(j).mmsCenterUrl;
					mmsProxy = results.get(j).mmsProxy;
					mmsPort = results.get(j).mmsPort;
					
					String mcc;
					String mnc;
					if (results.get(j).mcc != null)
					{
						mcc = results.get(j).mcc.trim();
					}
					else
					{
						mcc = "";
					}
					if (results.get(j).mnc != null)
					{
						mnc = results.get(j).mnc.trim();
					}
					else
					{
						mnc = "";
					}
					
					// The APN's own operator code is logged, but does not affect which APN is
					// chosen.
					String apn_mcc_mnc = mcc + mnc;
					
					Logger.d(TAG, "Found APN("+j+"): MMSC = "+mmsCenterUrl+", port = "+mmsPort+", proxy = "+mmsProxy+", mcc_mnc = "+apn_mcc_mnc);
					
					if (!apn_mcc_mnc.isEmpty())
					{
						if (apn_mcc_mnc.equalsIgnoreCase(network_mcc_mnc))
						{
						}
					}

					if (mmsCenterUrl != null && !mmsCenterUrl.trim().isEmpty())
					{
						edit.putString("sbc_mms_center_url_"+mcc_mnc, mmsCenterUrl);
						if (mmsProxy != null && !mmsProxy.isEmpty())
						{
							edit.putString("sbc_mms_proxy_"+mcc_mnc, mmsProxy);
						}
						if (mmsPort != null && !mmsPort.isEmpty())
						{
							edit.putString("sbc_mms_port_"+mcc_mnc, mmsPort);
						}
						
						// Returning here stops the loop at the first usable APN and skips the
						// resource fallback.
						edit.commit();
						return;
					}
				}
			}
			
			mmsCenterUrl = getString(R.string.operator_mmsc);
			mmsProxy = getString(R.string.operator_mms_proxy);
			mmsPort = getString(R.string.operator_mms_port);
			
			Logger.d(TAG, "Loading hard-coded values for current operator. MMSC = "+mmsCenterUrl+", port = "+mmsPort+", proxy = "+mmsProxy+", mcc_mnc = "+mcc_mnc);

			if (mmsCenterUrl.isEmpty())
			{
				// Nothing is stored on this path, so the check above runs again on the next
				// launch.
				callMmsDialogForApnSettings();
			}
			else
			{
				edit.putString("sbc_mms_center_url_"+mcc_mnc, mmsCenterUrl);
				if (!mmsProxy.isEmpty())
				{
					edit.putString("sbc_mms_proxy_"+mcc_mnc, mmsProxy);
				}
				if (!mmsPort.isEmpty())
				{
					edit.putString("sbc_mms_port_"+mcc_mnc, mmsPort);
				}
				
				edit.commit();
			}
		}
	}
	
    /**
     * Shows a confirmation dialog tagged MMS_SETTINGS_DIALOG_TAG; pressing OK reaches
     * onOkPressed(String), which opens the APN settings.
     */
    private void callMmsDialogForApnSettings() {
    	
        FragmentManager fm = getSupportFragmentManager();
        ConfirmationDialogFragment.newInstance(
        		getResources().getString(R.string.dialog_mms_settings_title),
        		getResources().getString(R.string.dialog_mms_settings_msg)).show(fm, MMS_SETTINGS_DIALOG_TAG);
    	
    }
	
    /**
     * The dialog is always built, but shown only when the stored flag is false. Checking its box
     * and pressing OK stores the flag, so it stays hidden on later launches.
     */
    private void carriersDialog() {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());     // check if the "don't show again" box was checked
        mDontShowDialogAgain = defaultPreferences.getBoolean("dont_show_mms_dialog_again_key", false);

        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dontShowDialog = DontShowAgainDialog.newInstance(
                getResources().getString(R.string.dont_show_again_title),
                getResources().getString(R.string.dont_show_again_message), true, false);
        if (!mDontShowDialogAgain){
        	dontShowDialog.show(fm, DONT_SHOW_AGAIN_DIALOG_TAG);
        }
    }
	
}
