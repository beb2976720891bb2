/*
 * Stand-in for the push service's copy of the support library's NotificationCompat (com.pushwoosh.support.v4.app),
 * which is not available here: its Builder hands each setting on to the platform's android.app.Notification.Builder,
 * which builds the notification.
 */
package com.pushwoosh.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat
{
	public static class Builder
	{
		private final Notification.Builder Platform;

		@SuppressWarnings("deprecation")
		public Builder(Context InContext)
		{
			Platform = new Notification.Builder(InContext);
		}

		public Builder setAutoCancel(boolean InAutoCancel)
		{
			Platform.setAutoCancel(InAutoCancel);
			return this;
		}

		public Builder setWhen(long InWhen)
		{
			Platform.setWhen(InWhen);
			return this;
		}

		public Builder setSmallIcon(int InIcon)
		{
			Platform.setSmallIcon(InIcon);
			return this;
		}

		public Builder setTicker(CharSequence InTicker)
		{
			Platform.setTicker(InTicker);
			return this;
		}

		public Builder setContentTitle(CharSequence InTitle)
		{
			Platform.setContentTitle(InTitle);
			return this;
		}

		public Builder setContentText(CharSequence InText)
		{
			Platform.setContentText(InText);
			return this;
		}

		public Builder setContentIntent(PendingIntent InIntent)
		{
			Platform.setContentIntent(InIntent);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setSound(Uri InSound)
		{
			Platform.setSound(InSound);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setDefaults(int InDefaults)
		{
			Platform.setDefaults(InDefaults);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setVibrate(long[] InPattern)
		{
			Platform.setVibrate(InPattern);
			return this;
		}

		public Builder setNumber(int InNumber)
		{
			Platform.setNumber(InNumber);
			return this;
		}

		/**
		 * Calls the platform's Notification.Builder.build, which exists from API 16 on, whereas
		 * the support library's builder chooses how to build by API level.
		 */
		public Notification build()
		{
			return Platform.build();
		}
	}
}
