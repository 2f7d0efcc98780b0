/*
 * Builds the share chooser used to export a contact's vCard, combining other apps that accept a
 * vCard send with this application's own send, SMS and clipboard handlers. getActivityList asks
 * the package manager which activities match and passes the resolves to
 * removeShareBusinessFromChooser. That method turns the resolves from other packages into explicit
 * intents, picks one as the chooser's main target and leaves the rest in a list the caller owns.
 * The caller then appends its own explicit targets and attaches the whole list as the chooser's
 * initial intents. Every explicit target is a copy of an intent that carries the vCard URI with
 * the read-permission flag, so the receiving app can open it.
 */
package com.raltavel.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import com.raltavel.activity.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Creates a {@link VCardSendIntentResolver} that resolves the intents between
 * RaltaVel (SBC) and the installed Activities on the device.
 * This Class is used for creating and sending Intent from/to SBC when exporting the contact.
 */
public class VCardSendIntentResolver {

	/**
	 * Creates an {@link Intent} of type {@link Intent#ACTION_CHOOSER} and
	 * returns it to the caller, or null if no activity can handle the vCard.
	 * 
	 * @param subject
	 * @param text
	 * @param vCardUri
	 * @param context
	 * @return chooserIntent{@link Intent}
	 */
	public static Intent getActivityList(String subject, String text,
			Uri vCardUri, Context context) {
		Intent chooserIntent = null;
		Intent defaultIntent = new Intent(Intent.ACTION_SEND);
		defaultIntent.setType("text/x-vcard");
		defaultIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		defaultIntent.putExtra(Intent.EXTRA_TEXT, text);
		defaultIntent.putExtra("shared_from_sbc", true);
		// The read grant lets whichever activity receives the intent open the content URI passed
		// in EXTRA_STREAM below.
		defaultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		defaultIntent.putExtra(Intent.EXTRA_STREAM, vCardUri);
		List<ResolveInfo> defaultResolves = context.getPackageManager()
				.queryIntentActivities(defaultIntent, 0);
		// When more than one activity answers a plain vCard send, the chooser is built around
		// those activities; with zero or one, the else branch builds it around this application's
		// own send action instead.
		if (defaultResolves.size() > 1) {
			List<Intent> customIntentsFirst = new ArrayList<Intent>();
			List<Intent> customIntents = new ArrayList<Intent>();
			// customIntentsFirst receives the label-sorted explicit targets, minus the one taken
			// as the chooser's main target.
			chooserIntent = removeShareBusinessFromChooser(defaultResolves,
					defaultIntent, subject, text, vCardUri, context,
					customIntentsFirst);
			Intent customIntent = new Intent("com.raltavel.action.SEND");
			customIntent.setType("text/x-vcard");
			customIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			customIntent.putExtra(Intent.EXTRA_TEXT, text);
			customIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			customIntent.putExtra(Intent.EXTRA_STREAM, vCardUri);
			List<ResolveInfo> customResolves = context.getPackageManager()
					.queryIntentActivities(customIntent, 0);
			for (ResolveInfo customResolve : customResolves) {
				// Each copy keeps the standard send action and every extra of defaultIntent but is
				// addressed to the resolved component; on a tablet none of them is added.
				Intent sendTarget = new Intent(defaultIntent);
				sendTarget.setComponent(new ComponentName(
						customResolve.activityInfo.packageName,
						customResolve.activityInfo.name));
				if (!Verify.isDeviceTablet(context)) {
					customIntents.add(sendTarget);
				}
			}
			if (!Verify.isDeviceTablet(context)) {
				// SMS targets are skipped on tablets. smsIntent only serves the lookup: each
				// target is a copy of defaultIntent, so it also carries subject and text.
				Intent smsIntent = new Intent("com.raltavel.action.SMS");
				smsIntent.setType("text/x-vcard");
				smsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				smsIntent.putExtra(Intent.EXTRA_STREAM, vCardUri);
				for (ResolveInfo customResolve : context.getPackageManager()
						.queryIntentActivities(smsIntent, 0)) {
					Intent smsTarget = new Intent(defaultIntent);
					smsTarget.setComponent(new ComponentName(
							customResolve.activityInfo.packageName,
							customResolve.activityInfo.name));
					customIntents.add(smsTarget);
				}
			}
			// Clipboard handlers are offered from API level 11 on, on phones and tablets alike.
			if (Build.VERSION.SDK_INT >= 11) {
				Intent clipboardIntent = new Intent("com.raltavel.action.CLIPBOARD");
				clipboardIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				clipboardIntent.putExtra(Intent.EXTRA_TEXT, text);
				clipboardIntent.setType("text/x-vcard");
				clipboardIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				clipboardIntent.putExtra(Intent.EXTRA_STREAM, vCardUri);
				for (ResolveInfo customResolve : context.getPackageManager()
						.queryIntentActivities(clipboardIntent, 0)) {
					Intent clipboardTarget = new Intent(defaultIntent);
					clipboardTarget.setComponent(new ComponentName(
							customResolve.activityInfo.packageName,
							customResolve.activityInfo.name));
					customIntents.add(clipboardTarget);
				}
			}
			// Own targets come first and the remaining third-party targets follow, e.g. send, SMS,
			// clipboard, then "Drive" when "Mail" became the chooser's main target.
			customIntents.addAll(customIntentsFirst);

			// EXTRA_INITIAL_INTENTS places these intents at the front of the chooser's list, ahead
			// of the activities it resolves for its main target.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					customIntents.toArray(new Parcelable[] {}));
			return chooserIntent;
		} else {
			Intent customIntent = new Intent("com.raltavel.action.SEND");
			customIntent.setType("text/x-vcard");
			customIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			customIntent.putExtra(Intent.EXTRA_TEXT, text);
			customIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			customIntent.putExtra(Intent.EXTRA_STREAM, vCardUri);
			List<ResolveInfo> customResolves = context.getPackageManager()
					.queryIntentActivities(customIntent, 0);
			// With no handler for this application's own send action either, null is returned and
			// no chooser is offered.
			if (customResolves.size() == 0) {
				return chooserIntent;
			} else {
				List<Intent> customIntentsFirst = new ArrayList<Intent>();
				List<Intent> customIntents = new ArrayList<Intent>();
				// Here the resolves of the own action are passed, so the package filter drops this
				// application's own handlers; if all of them are dropped, the chooser wraps
				// customIntent itself.
				chooserIntent = removeShareBusinessFromChooser(customResolves,
						customIntent, subject, text, vCardUri, context,
						customIntentsFirst);
				// In this branch only SMS and clipboard targets are added explicitly, besides the
				// leftovers from the call above.
				Intent smsIntent = new Intent("com.raltavel.action.SMS");
				smsIntent.setType("text/x-vcard");
				smsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				smsIntent.putExtra(Intent.EXTRA_STREAM, vCardUri);
				for (ResolveInfo customResolve : context.getPackageManager()
						.queryIntentActivities(smsIntent, 0)) {
					Intent smsTarget = new Intent(defaultIntent);
					smsTarget.setComponent(new ComponentName(
							customResolve.activityInfo.packageName,
							customResolve.activityInfo.name));
					if (!Verify.isDeviceTablet(context)) {
						customIntents.add(smsTarget);
					}
				}
				if (Build.VERSION.SDK_INT >= 11) {
					Intent clipboardIntent = new Intent("com.raltavel.action.CLIPBOARD");
					clipboardIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					clipboardIntent.putExtra(Intent.EXTRA_TEXT, text);
					clipboardIntent.setType("text/x-vcard");
					clipboardIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					clipboardIntent.putExtra(Intent.EXTRA_STREAM, vCardUri);
					for (ResolveInfo customResolve : context
							.getPackageManager().queryIntentActivities(
									clipboardIntent, 0)) {
						Intent clipboardTarget = new Intent(defaultIntent);
						clipboardTarget.setComponent(new ComponentName(
								customResolve.activityInfo.packageName,
								customResolve.activityInfo.name));
						customIntents.add(clipboardTarget);
					}
				}
				customIntents.addAll(customIntentsFirst);

				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						customIntents.toArray(new Parcelable[] {}));
				return chooserIntent;
			}
		}
	}

	/**
	 * Builds one explicit copy of defaultIntent for each resolved activity
	 * that does not belong to RaltaVel, sorted by label, and adds
	 * them to customIntents. The last of them is removed from the list and
	 * used as the target of the returned chooser; if there are none, the
	 * chooser targets defaultIntent.
	 * 
	 * @param resInfo
	 * @param defaultIntent
	 * @param subject
	 * @param text
	 * @param vCardUri
	 * @param context
	 * @param customIntents
	 * @return {@link Intent}
	 */
	private static Intent removeShareBusinessFromChooser(
			List<ResolveInfo> resInfo, Intent defaultIntent, String subject,
			String text, Uri vCardUri, Context context,
			List<Intent> customIntents) {
		List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
		for (ResolveInfo resolveInfo : resInfo) {
			// Any package whose name contains "com.raltavel" anywhere is left out, so only other
			// apps become explicit targets; resolves without activityInfo are skipped too.
			if (resolveInfo.activityInfo != null
					&& !resolveInfo.activityInfo.packageName
							.contains("com.raltavel")) {
				HashMap<String, String> info = new HashMap<String, String>();

				info.put("packageName",
						resolveInfo.activityInfo.packageName);
				info.put("className",
						resolveInfo.activityInfo.name);
				// The user-visible label is stored only to order the targets.
				info.put("simpleName", String
						.valueOf(resolveInfo.activityInfo.loadLabel(context
								.getPackageManager())));
				intentMetaInfo.add(info);
			}
		}

		if (!intentMetaInfo.isEmpty()) {
			// String.compareTo is case-sensitive, so "Zip" sorts before "app"; apps with equal
			// labels keep their resolve order, since Collections.sort is stable.
			Collections.sort(intentMetaInfo,
					new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> map,
								HashMap<String, String> map2) {
							return map.get("simpleName")
									.compareTo(
											map2.get("simpleName"));
						}
					});

			// create the custom intent list
			for (HashMap<String, String> metaInfo : intentMetaInfo) {
				// The clone keeps action, type, extras and flags; setting package and class makes
				// each copy explicit.
				Intent customIntent = (Intent) defaultIntent.clone();
				customIntent
						.setPackage(metaInfo
								.get("packageName"));
				customIntent.setClassName(metaInfo
						.get("packageName"), metaInfo
						.get("className"));
				customIntents.add(customIntent);
			}

			// The last target in label order, e.g. "Mail" after "Drive", is taken out of the list
			// and becomes the chooser's main target, so it is not also listed among the initial
			// intents.
			return Intent.createChooser(
					customIntents.remove(customIntents.size() - 1),
					context.getString(R.string.msg_export_contact));
		} else {
			// Reached when every resolve belonged to this application or lacked activityInfo; the
			// chooser then targets the unaddressed intent and customIntents stays unchanged.
			return Intent.createChooser(defaultIntent,
					context.getString(R.string.msg_export_contact));
		}
	}

}
