/*
 * Base class for interstitial helpers. Subclasses supply loading, showing and an AdState policy,
 * and this class runs the caller's pending action at the point the policy picks: before the show,
 * right after it, on close, or on close or dismiss. Each of those paths calls
 * AdHelper.interstitialFinished. Separately, static player state is fed by one registered
 * receiver: while awaitingItem is set, the next Paused state change stores the broadcast's current
 * item.
 */
package com.mivorio.dev640283.app692965;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase 
{
	private Runnable pendingAction;
	boolean enabled = true;
	protected abstract boolean isLoaded();
	protected abstract int getAdState();
	protected abstract boolean show(Activity a);
	protected abstract boolean canShow(Activity a);
	
	protected void onShowing(Activity a){
		// optional
	}
	
	/**
	 * Clearing after running makes the action run at most once, so a later close or dismiss finds
	 * nothing left to run.
	 */
	private void runPendingAction(){
		if ( pendingAction != null ){
        	pendingAction.run();
        	pendingAction = null;
        }			
	}
	
	protected final void onAdClosed(){
		// Only the two close-related policies run the action here; other policies have already run
		// it in showInterstitial.
		if(getAdState() == AdState.RUN_ON_CLOSE || getAdState() == AdState.RUN_ON_CLOSE_OR_DISMISS)
			runPendingAction();
		AdHelper.interstitialFinished();
	}
	
	protected final void onAdDismissed(){
		if(getAdState() == AdState.RUN_ON_CLOSE_OR_DISMISS)
			runPendingAction();
		AdHelper.interstitialFinished();
	}
	
	// Players state
	static boolean ready = false;
	static boolean awaitingItem = false;
	static Context context;
	static AudioItem currentItem;

	// monitor the players state
	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null) return;
			String action = intent.getAction();
			if(action == null) return;
			
			if("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED".equals(action)){
				// get the state
				String state = intent.getStringExtra("com.mivorio.dev640283.app692965.extra.STATE");
				// valueOf throws on a missing or unknown state name, and this method does not
				// catch it.
				AudioService.PlaybackState stateName = AudioService.PlaybackState.valueOf(state);
				
				switch(stateName){
					case Paused:
						if(awaitingItem){
							currentItem = intent.getParcelableExtra("com.mivorio.dev640283.app692965.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
					default:
						break;
				}
			}
			
		}

	}
	private static AudioServiceReceiver receiver;
	
	/**
	 * Keeps a single receiver, so repeat calls do nothing until unregisterStateReceiver clears it.
	 */
	static void registerStateReceiver(Context context){
        if(receiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev640283.app692965.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver(); 
            context.registerReceiver(receiver, filter);    
        }
	}
		
	static void unregisterStateReceiver(Context context){
		if(receiver != null){
			try{
				// An IllegalArgumentException, thrown when the receiver is not registered with
				// this context, is only logged; the reference is cleared either way.
				context.unregisterReceiver(receiver);
			}catch (IllegalArgumentException e){
				e.printStackTrace();
			}
			receiver = null;
		}
	}

	/**
	 * If the ad shows and the policy is not RUN_AFTER_SHOW, it returns true and leaves the action
	 * for onAdClosed or onAdDismissed. If the ad doesn't show, or the policy is RUN_AFTER_SHOW, it
	 * runs the action now (a no-op if RUN_BEFORE_SHOW already ran it) and returns the show result.
	 */
	public final boolean showInterstitial(Activity a,Runnable action) {
		pendingAction = action;

		// this state runs the pending action before showing
		if(getAdState() == AdState.RUN_BEFORE_SHOW){
			runPendingAction();
			AdHelper.interstitialFinished();
		}
		boolean itWas = show(a);
		if(itWas && getAdState() != AdState.RUN_AFTER_SHOW){
			return true;
		}

		// not shown or not shown yet, do necessary cleanup
		runPendingAction();
		AdHelper.interstitialFinished();
		
		return itWas;
	}


}
