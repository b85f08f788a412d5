/*
 * Serializes pop-up messages so that only one alert, confirm or toast is on screen at a time.
 * Callers enqueue a code plus a Bundle. When the manager is visible, has an activity, is not
 * marked active and no dialog is open, processQueue pops the next message and asks the
 * MessageCallback to turn it into display details, which are handed to JGTextManager. Closing a
 * dialog reports the result to the callback and restarts the queue 4000 ms later. Toasts restart
 * it after their own duration. The pending queue and the current message can be carried across
 * activity recreation through saveState and restoreState.
 */
package com.meldetec.rutando.help.JGUtilManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.meldetec.library.extensions.JGTextManager;

import java.util.ArrayDeque;

public class JGMessageManager {
	public interface MessageCallback {
		Bundle createMessage(Bundle data, int what);
		void onMessageClosed(boolean confirmed, Bundle data);
	}
	
	/**
	 * Parcelable so that queued messages survive saveState and restoreState. An int flag before
	 * the bundle records whether data was null, so null data round-trips as null.
	 */
	private static class Message implements Parcelable {
		int what;
		Bundle data;
		
		public Message(int what, Bundle data) {
			this.what = what;
			this.data = data;
		}
		
		public Message(Parcel p) {
			what = p.readInt();
			if (p.readInt() != 0)
	        	data = p.readBundle(getClass().getClassLoader());			
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(what);
			dest.writeInt(data != null ? 1 : 0);
			if (data != null)
				dest.writeBundle(data);
		}
		
	    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
	        @Override
	        public Message createFromParcel(Parcel in) {
	            return new Message(in);
	        }

	        @Override
	        public Message[] newArray(int size) {
	            return new Message[size];
	        }
	    };		
	}
	
	private Handler handler = new Handler(Looper.getMainLooper());
	private Activity activity = null;
	
	private boolean active = false;
	private boolean visible = false;
	/**
	 * 1 while an alert, confirm or toast from this manager is up, and 0 otherwise. processQueue
	 * refuses to pop while it is non-zero.
	 */
	private int dialogShowing = 0;
	/**
	 * Also used as the lock for popping and adding, so enqueue and processQueue do not interleave.
	 * Reentrancy lets enqueue call processQueue while holding it.
	 */
	private final ArrayDeque<Message> queue = new ArrayDeque<Message>();
	private Message currentMessage = null;
	private MessageCallback callback = null;
	
	/**
	 * Only when both a callback and a current message exist is the closing reported and the queue
	 * restarted. Otherwise dialogShowing is cleared but nothing re-triggers processing until
	 * another state change or enqueue.
	 */
	private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
	{
	  	@Override
		public void onClick (DialogInterface dialog,int which) {			
			dialogShowing = 0;
			if (callback != null && currentMessage != null) {
				callback.onMessageClosed(true, currentMessage.data);
				currentMessage = null;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						processQueue();
					}
				}, 4000);				
			}
		}
	};	 	

	/**
	 * Shared by alerts and the negative button of confirms, so a plain alert always reports
	 * confirmed = false.
	 */
	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
	{
	  	@Override
		public void onClick (DialogInterface dialog,int which) {
			dialogShowing = 0;
			if (callback != null && currentMessage != null) {
				callback.onMessageClosed(false, currentMessage.data);
				currentMessage = null;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						processQueue();
					}
				}, 4000);				
			}
		}
	};
	
	private void processQueue() {
		synchronized (queue) {			
			// Every gate must hold: visible with an activity, not active, and no dialog up. Any
			// setter that can open a gate calls this method again.
			if (canShow() && !isActive() && dialogShowing == 0 && queue.size() > 0) {
				currentMessage = queue.pop();
				showCurrent();
			}
		}
	}
	
	/**
	 * The callback maps the stored code and data to a details bundle. A null result drops the
	 * message and tries the next one immediately.
	 */
	private void showCurrent() {
		if (currentMessage == null)
			return;
		if (callback == null)
			return;
		Bundle details = callback.createMessage(currentMessage.data, currentMessage.what);
		if (details == null) {
			currentMessage = null;
			processQueue();
			return;
		}
		dialogShowing = 1;
		// When messageArgs is present, the token variants of JGTextManager are used. A missing
		// messageId becomes "".
		String args[] = details.getStringArray("messageArgs");
		// messageType 0 is an alert, 1 is a confirm and 2 is a toast. Any other value sets
		// dialogShowing to 1 but shows nothing and schedules no reset.
		switch(details.getInt("messageType", 0)) {
		case 0:
			if (args != null)
				JGTextManager.getInstance().showTokenAlert(details.getString("messageId", ""), cancelListener, activity, args);				
			else
				JGTextManager.getInstance().showAlert(details.getString("messageId", ""), cancelListener, activity);
			break;
		case 1:
			if (args != null)
				JGTextManager.getInstance().showTokenConfirm(details.getString("messageId", ""), confirmListener, cancelListener, activity, args);
			else
				JGTextManager.getInstance().showConfirm(details.getString("messageId", ""), confirmListener, cancelListener, activity);
			break;
		case 2:
			int durationMs = details.getInt("messageDuration", 1000);
			// Example: messageDuration 3000 gives toast duration 1, while the default 1000 gives
			// 0. In both cases the queue resumes after exactly durationMs.
			int duration = durationMs > 1000 ? 1 : 0; 
			if (args != null)
				JGTextManager.getInstance().showTokenToast(details.getString("messageId", ""), activity, duration, args);
			else
				JGTextManager.getInstance().showToast(details.getString("messageId", ""), activity, duration);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dialogShowing = 0;
					currentMessage = null;						
					processQueue();
				}
			}, durationMs);				
			break;	
		}
	}
	
	public void enqueue(int what, Bundle data) {
		synchronized (queue) {			
			queue.add(new Message(what, data));
			processQueue();
		}
	}
		
	public void setActivity(Activity activity) {
		this.activity = activity;		
		processQueue();
	}

	/**
	 * The current message is saved separately from the pending ones, so that it can be reshown
	 * first on restore.
	 */
	public void saveState(Bundle bundle) {
		Message messages[] = new Message[queue.size()];
		queue.toArray(messages);
		bundle.putParcelableArray("messages", messages);
		bundle.putParcelable("currentMessage", currentMessage);
	}
	
	public void setCallback(MessageCallback callback) {
		this.callback = callback;
	}
	
	public void setActive(boolean active) {
		if (this.active != active) {
			this.active = active;
			processQueue();
		}
	}
	
	public boolean isActive() {
		return active;
	}
	
	/**
	 * Pending messages are appended after any already queued. The saved current message is shown
	 * directly through showCurrent, without the visible, activity or active checks that
	 * processQueue applies.
	 */
	public void restoreState(Bundle bundle) {
		Parcelable messages[] = bundle.getParcelableArray("messages");
		if (messages != null)
			for (Parcelable p : messages)
				queue.add((Message)p);
		currentMessage = (Message)bundle.getParcelable("currentMessage");
		showCurrent();
	}

	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			processQueue();
		}
	}

	public boolean canShow() {
		return visible && activity != null;
	}
}
