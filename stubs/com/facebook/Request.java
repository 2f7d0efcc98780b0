/*
 * Stand-in for the Facebook Android SDK 3.x (served by no registry): Graph requests. The Graph photo
 * server can't be had, so this answers from a local folder of images named by the system property
 * "facebook.photos.dir", computing the JSON from the files there:
 *   "me"                the user: "id" "1" and "name" (system property "facebook.user.name", else "Me");
 *   "1/albums"          "data": one album ("id", "type" "profile") when the folder holds images, else none;
 *   "<albumId>/photos"  "data": one photo per image file, sorted by name: a numeric "id", "updated_time"
 *                       (the file's mtime, UTC, yyyy-MM-dd'T'HH:mm:ssZ), "source" and "picture" (file: URIs).
 * Any other path, or a session that is not open, gives an error. executeAsync answers off the main
 * thread (AsyncTask) and calls the callback on the main thread. Nothing is sent anywhere.
 */
package com.facebook;

import android.os.AsyncTask;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request
{
	public interface Callback
	{
		void onCompleted( Response response );
	}

	public interface GraphUserCallback
	{
		void onCompleted( GraphUser user, Response response );
	}

	private static final String			PHOTOS_DIR_PROPERTY = "facebook.photos.dir";
	private static final String			USER_NAME_PROPERTY = "facebook.user.name";
	private static final String			USER_ID = "1";
	private static final List< String >	IMAGE_EXTENSIONS = Arrays.asList( "jpg", "jpeg", "png", "gif", "bmp", "webp" );

	private final Session				m_Session;
	private final String				m_GraphPath;
	private final Callback				m_Callback;
	private final GraphUserCallback		m_UserCallback;

	private Request( final Session session, final String graphPath, final Callback callback, final GraphUserCallback userCallback )
	{
		m_Session = session;
		m_GraphPath = graphPath;
		m_Callback = callback;
		m_UserCallback = userCallback;
	}

	public static Request newMeRequest( final Session session, final GraphUserCallback callback )
	{
		return ( new Request( session, "me", null, callback ) );
	}

	public static Request newGraphPathRequest( final Session session, final String graphPath, final Callback callback )
	{
		return ( new Request( session, graphPath, callback, null ) );
	}

	/**
	 * Returns nothing here, whereas the SDK's executeAsync returns the RequestAsyncTask it starts.
	 */
	public void executeAsync()
	{
		final boolean	opened = ( m_Session != null ) && m_Session.isOpened();

		new AsyncTask< Void, Void, Response >()
		{
			@Override
			protected Response doInBackground( final Void... params )
			{
				return ( answer( opened ) );
			}

			@Override
			protected void onPostExecute( final Response response )
			{
				if ( m_UserCallback != null )
				{
					final GraphObject	graphObject = response.getGraphObject();

					m_UserCallback.onCompleted( ( graphObject instanceof GraphUser ) ? ( GraphUser )graphObject : null, response );
				}
				else if ( m_Callback != null )
				{
					m_Callback.onCompleted( response );
				}
			}
		}.execute();
	}

	private Response answer( final boolean opened )
	{
		if ( !opened )
		{
			return ( error( "The session is not open." ) );
		}

		final String[]	parts = String.valueOf( m_GraphPath ).split( "/" );

		try
		{
			if ( ( parts.length == 1 ) && "me".equals( parts[ 0 ] ) )
			{
				final JSONObject	user = new JSONObject();

				user.put( "id", USER_ID );
				user.put( "name", System.getProperty( USER_NAME_PROPERTY, "Me" ) );

				return ( new Response( new JsonGraphUser( user ), null ) );
			}

			if ( ( parts.length == 2 ) && USER_ID.equals( parts[ 0 ] ) && "albums".equals( parts[ 1 ] ) )
			{
				final File		folder = photosFolder();
				final JSONArray	albums = new JSONArray();

				if ( !images( folder ).isEmpty() )
				{
					final JSONObject	album = new JSONObject();

					album.put( "id", albumId( folder ) );
					album.put( "type", "profile" );
					albums.put( album );
				}

				return ( data( albums ) );
			}

			if ( ( parts.length == 2 ) && "photos".equals( parts[ 1 ] ) )
			{
				final File			folder = photosFolder();
				final List< File >	images = images( folder );

				if ( images.isEmpty() || !albumId( folder ).equals( parts[ 0 ] ) )
				{
					return ( error( "No album with id " + parts[ 0 ] + "." ) );
				}

				final SimpleDateFormat	format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US );

				format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

				final JSONArray	photos = new JSONArray();

				for ( final File image : images )
				{
					final JSONObject	photo = new JSONObject();

					// The photo id goes in as a JSON number, while the album id here and the Graph
					// API's own ids are strings.
					photo.put( "id", crc( image.getAbsolutePath() + "|" + image.lastModified() ) );
					photo.put( "updated_time", format.format( new Date( image.lastModified() ) ) );
					photo.put( "source", image.toURI().toString() );
					photo.put( "picture", image.toURI().toString() );
					photos.put( photo );
				}

				return ( data( photos ) );
			}
		}
		catch ( final JSONException e )
		{
			return ( error( e.toString() ) );
		}

		return ( error( "Unknown path \"" + m_GraphPath + "\"." ) );
	}

	private static File photosFolder()
	{
		final String	folder = System.getProperty( PHOTOS_DIR_PROPERTY );

		return ( ( ( folder == null ) || ( folder.length() == 0 ) ) ? null : new File( folder ) );
	}

	/**
	 * The image files of the folder (by their extension), sorted by name; none when there is no folder.
	 */
	private static List< File > images( final File folder )
	{
		final List< File >	images = new ArrayList< File >();
		final File[]		files = ( folder == null ) ? null : folder.listFiles();

		if ( files != null )
		{
			for ( final File file : files )
			{
				final String	name = file.getName();
				final int		dot = name.lastIndexOf( '.' );

				if ( file.isFile() && ( dot >= 0 ) && IMAGE_EXTENSIONS.contains( name.substring( dot + 1 ).toLowerCase( Locale.US ) ) )
				{
					images.add( file );
				}
			}
		}
		Collections.sort( images );

		return ( images );
	}

	private static String albumId( final File folder )
	{
		return ( String.valueOf( crc( folder.getAbsolutePath() ) ) );
	}

	private static long crc( final String text )
	{
		final CRC32	crc = new CRC32();

		crc.update( text.getBytes( StandardCharsets.UTF_8 ) );

		return ( crc.getValue() );
	}

	private static Response data( final JSONArray data ) throws JSONException
	{
		final JSONObject	object = new JSONObject();

		object.put( "data", data );

		return ( new Response( new JsonGraphObject( object ), null ) );
	}

	private static Response error( final String message )
	{
		return ( new Response( null, new FacebookRequestError( message ) ) );
	}

	private static class JsonGraphObject implements GraphObject
	{
		private final JSONObject	m_Json;

		JsonGraphObject( final JSONObject json )
		{
			m_Json = json;
		}

		@Override
		public JSONObject getInnerJSONObject()
		{
			return ( m_Json );
		}
	}

	private static class JsonGraphUser extends JsonGraphObject implements GraphUser
	{
		JsonGraphUser( final JSONObject json )
		{
			super( json );
		}
	}
}
