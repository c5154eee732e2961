/*
 * Builds the main tracking screen each time it is shown. It records screen 8 as current, inflates
 * the layout and fills in the vehicle and trailer numbers, the GPS and server status, the
 * start/pause button and the list of destinations, then wires the vehicle dialog, scroll handling
 * and a hold-to-trigger panic area. State is shared through static fields. firstDestination is
 * picked while destination views are built and read by a delayed scroll task. lastDestination is
 * read by the scroll listener to cap scrolling, and iconsVisible records whether hideIcons or
 * showIcons ran last.
 */
package sk.zalmezo.tmt.ui.screens;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import sk.zalmezo.framework.helpers.Helper;
import sk.zalmezo.framework.ui.Screen;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.R;
import sk.zalmezo.tmt.communication.Communicator;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.items.Destination;
import sk.zalmezo.tmt.locator.Filter;
import sk.zalmezo.tmt.ui.dialogs.DialogVehicleSelection;

/**
 * Main screen of application
 */
public class ScreenMain extends Screen
{
	/**
	 * True while the icons and vehicles bars sit at their resting position. The constructor sets
	 * it and hideIcons/showIcons flip it, so each slide animation runs once per change of state,
	 * however many scroll events arrive.
	 */
	public static boolean iconsVisible;

	@Override
	public void onShowing()
	{
		// ScreenRegistrationCompany.show skips ahead for any stored value above 3, so saving 8
		// here keeps the registration steps from being shown again.
		ApplicationTMT.getSettings().currentScreen.setValue(8);
		ApplicationTMT.getSettings().save();

		try{
			//hide the soft keyboard if something has focus
			InputMethodManager imm = (InputMethodManager)ActivityTMT.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			View v=ActivityTMT.getActivity().getCurrentFocus();
			if(v!=null){
				imm.hideSoftInputFromWindow(v.getWindowToken(),0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		ActivityTMT.getActivity().createNavigator();


		setTitle("Transport manager tracker");
		// setContent replaces the whole layout, so every findViewById lookup below must run after
		// it.
		ActivityTMT.setContent(R.layout.screen_main);

		((TextView)ActivityTMT.getActivity().findViewById(R.id.vehicleRn)).setText(ApplicationTMT.getSettings().vehicleRn.getValue());
		((TextView)ActivityTMT.getActivity().findViewById(R.id.trailerRn)).setText(ApplicationTMT.getSettings().trailerRn.getValue());

		//refresh gsm status
		if(Communicator.isConnected()){
			((ImageView)ActivityTMT.getActivity().findViewById(R.id.icon_gsm)).setImageResource(R.drawable.ic_server_on);
			((TextView)ActivityTMT.getActivity().findViewById(R.id.text_gsm)).setText(ActivityTMT.getActivity().getString(R.string.on));
		}

		//refresh gps status
		if(ApplicationTMT.stateGps){
			((ImageView)ActivityTMT.getActivity().findViewById(R.id.icon_gps)).setImageResource(R.drawable.ic_gps_on);
			((TextView)ActivityTMT.getActivity().findViewById(R.id.text_gps)).setText(ActivityTMT.getActivity().getString(R.string.on));
		}

		// Runs after the layout is set because it may append a status text to scrollerContent,
		// which only exists in the new layout.
		checkStatus();

		((LinearLayout)ActivityTMT.getActivity().findViewById(R.id.settings)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new DialogVehicleSelection().show();
			}
		});

		// The refresh item stays hidden while the icon bar is visible; hideIcons turns it back on
		// when the list is scrolled.
		ActivityTMT.getActivity().refreshMenuItem.setVisible(false);
		ActivityTMT.getActivity().refreshMenuItem.setEnabled(false);

		if(ApplicationTMT.state){
			((TextView)ActivityTMT.getActivity().findViewById(R.id.text_start)).setText(ActivityTMT.getActivity().getString(R.string.pause));
			((ImageView)ActivityTMT.getActivity().findViewById(R.id.icon_start)).setImageResource(R.drawable.ic_stop);
			((LinearLayout)ActivityTMT.getActivity().findViewById(R.id.layout_start)).setBackgroundResource(R.drawable.bg_red);
		}else{
			//reset connection type while tracking is paused
			Communicator.connectionType=Communicator.CONNECTION_TYPE_DONT_CONNECT;
			// The new DONT_CONNECT type only takes effect once wishToProcessCommunication is
			// called, so the two steps stay in this order.
			Communicator.wishToProcessCommunication();

			//start the position timer if it is not running
			if(ActivityTMT.brTimerPosition==null){
				// The null check keeps repeated showings of this screen from calling
				// setTimerPosition while a timer object already exists.
				ActivityTMT.setTimerPosition();
			}
						
			((TextView)ActivityTMT.getActivity().findViewById(R.id.text_start)).setText(ActivityTMT.getActivity().getString(R.string.run));
			((ImageView)ActivityTMT.getActivity().findViewById(R.id.icon_start)).setImageResource(R.drawable.ic_start);
			((LinearLayout)ActivityTMT.getActivity().findViewById(R.id.layout_start)).setBackgroundResource(R.drawable.bg_green);
		}

		//set icon for trailer or van
		if(ApplicationTMT.getSettings().trailerRn.getValue().equals("")){
			// An empty trailer number means a van. The standing or moving van icon is picked by
			// Filter.isFirStanding(), and the second image is cleared with resource 0.
			if(Filter.isFirStanding()){
				((ImageView)ActivityTMT.getActivity().findViewById(R.id.image1)).setImageResource(R.drawable.ic_dodavka);
			}else{
				((ImageView)ActivityTMT.getActivity().findViewById(R.id.image1)).setImageResource(R.drawable.ic_dodavka_pohyb);
			}
			((ImageView)ActivityTMT.getActivity().findViewById(R.id.image2)).setImageResource(0);
		}else{
			((ImageView)ActivityTMT.getActivity().findViewById(R.id.image1)).setImageResource(R.drawable.ic_kamion);
			((ImageView)ActivityTMT.getActivity().findViewById(R.id.image2)).setImageResource(R.drawable.ic_prives);
		}

		//inicialize custom destinations
		ActivityTMT.getActivity().findViewById(R.id.text_destinations).setVisibility(View.GONE);
		// With no destinations this block is skipped and checkStatus has already put the status
		// text in the list instead.
		if(ApplicationTMT.destinations.size()>0){
			LinearLayout contentLayout= (LinearLayout)ActivityTMT.getActivity().findViewById(R.id.scrollerContent);
			Iterator<Destination> iterator = ApplicationTMT.destinations.iterator();
			ActivityTMT.getActivity().findViewById(R.id.text_destinations).setVisibility(View.VISIBLE);
            // Cleared on every showing so that a destination from an earlier showing is never used
            // as the scroll target.
            firstDestination=null;
			while (iterator.hasNext()){
				Destination dst=iterator.next();
				// Overwritten on each pass, so after the loop it holds the final destination in
				// list order, which the scroll listener uses as its limit.
				lastDestination = dst;
				// The scroll code later finds these views among the children of contentLayout by
				// comparing each view's tag with firstDestination or lastDestination.
				dst.getView(contentLayout);
                if(firstDestination==null){
                    // The scroll target is the first destination missing either its arrival or its
                    // departure time. For example, with A (both set), B (atd 0) and C, the target
                    // is B.
                    if(dst.ata==0 || dst.atd==0){
						firstDestination = dst;
                    }
                }
                //if no unfinished destination was found, scroll to the last one
				if(iterator.hasNext()==false){
                    // If every destination has both times set, the last one becomes the scroll
                    // target.
                    if(firstDestination==null){
                        firstDestination=dst;
                    }
                }
			}

			//add empty space at end of destinations so we can scroll to last destination
			LinearLayout space = new LinearLayout(ActivityTMT.getActivity());
			// A 1000-pixel spacer gives the ScrollView enough room below the last destination to
			// bring that destination to the top.
			space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1000));
			contentLayout.addView(space);
		}

		// The action buttons are shown only while tracking is enabled.
		if(ApplicationTMT.trackingEnabled){
			ActivityTMT.getActivity().findViewById(R.id.buttons).setVisibility(View.VISIBLE);
		}else{
			ActivityTMT.getActivity().findViewById(R.id.buttons).setVisibility(View.GONE);
		}



		// The 200 ms delay lets the layout pass finish first, because before layout getTop()
		// returns 0 and the scroll would not move.
		ActivityTMT.getActivity().findViewById(R.id.scrollview).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Logger.log("Som tu");
				// A failing lookup or cast here only prints a stack trace and skips the scroll.
				try{
					ScrollView scrollView = (ScrollView)ActivityTMT.getActivity().findViewById(R.id.scrollview);
					LinearLayout contentLayout= (LinearLayout)ActivityTMT.getActivity().findViewById(R.id.scrollerContent);
					// The loop stops at the first child whose tag is firstDestination and scrolls
					// so that child's top is at the top of the view.
					for(int i=0;i<contentLayout.getChildCount();i++){
						View v=contentLayout.getChildAt(i);
						Destination dst = (Destination)v.getTag();
						if(dst!=null && dst==firstDestination){
							Logger.log("Scrolujem na : "+v.getTop());
							scrollView.smoothScrollTo(0,v.getTop());
							break;
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		},200);

		//keep scrolling from going past the last destination
		ActivityTMT.getActivity().findViewById(R.id.scrollview).getViewTreeObserver().removeOnScrollChangedListener(onScrollListener);
		// onScrollListener is one static instance, so the remove call just before this keeps it
		// from being registered twice on the same view tree when the screen is shown again.
		ActivityTMT.getActivity().findViewById(R.id.scrollview).getViewTreeObserver().addOnScrollChangedListener(onScrollListener);
		
				
		//panic is triggered by holding the panic area until the animation ends
		((LinearLayout)ActivityTMT.getActivity().findViewById(R.id.panicWrapper)).setOnTouchListener(new View.OnTouchListener(){
			// Shared between the DOWN event that creates it and the UP/CANCEL event that stops it
			// within one touch gesture.
			ValueAnimator animator;
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Holding down fades panicContent from black to red over 2000 ms. Only if the fade
				// finishes does onAnimationEnd raise the panic.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					animator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor("#000000"), Color.parseColor("#FF0000"));
					animator.setDuration(2000);
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
							@Override
							public void onAnimationUpdate(ValueAnimator animation)
							{
								((LinearLayout)ActivityTMT.getActivity().findViewById(R.id.panicContent)).setBackgroundColor((int)animation.getAnimatedValue());
							}
						});
					animator.addListener(new AnimatorListenerAdapter(){
							@Override
							public void onAnimationEnd(Animator animation)
							{
								// The argument to panic is null here; the Toast confirms to the
								// driver that the panic was sent.
								ActivityTMT.getActivity().panic(null);
								Toast.makeText(ActivityTMT.getActivity(),"PANIC",Toast.LENGTH_LONG).show();

								((LinearLayout)ActivityTMT.getActivity().findViewById(R.id.panicContent)).setBackgroundColor(0x00000000);
							}
						});
					animator.start();
				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					// Listeners are removed before cancel because ValueAnimator.cancel() also
					// calls onAnimationEnd, which would otherwise send the panic on an early
					// release.
					animator.removeAllListeners();
					animator.cancel();
					((LinearLayout)ActivityTMT.getActivity().findViewById(R.id.panicContent)).setBackgroundColor(0x00000000);
				}
				// Returning true consumes ACTION_DOWN, which is what makes the later UP or CANCEL
				// of the same gesture arrive at this listener.
				return true;
			}
						
		});
	}

	private static Destination firstDestination;
	public static Destination lastDestination;


	/**
	 * Any downward scroll hides the icon bar, and this listener never shows it again. Scrolling is
	 * also held back so the top of the last destination's view is the furthest point. For example,
	 * with that view's top at 1800 px, a scroll to 1900 is pulled back to 1800.
	 */
	private static ViewTreeObserver.OnScrollChangedListener onScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		public void onScrollChanged() {
			try{
				ScrollView scrollView = (ScrollView)ActivityTMT.getActivity().findViewById(R.id.scrollview);
				if(scrollView.getScrollY()>0) hideIcons();
				LinearLayout contentLayout= (LinearLayout)ActivityTMT.getActivity().findViewById(R.id.scrollerContent);
				for(int i=0;i<contentLayout.getChildCount();i++){

					View v=contentLayout.getChildAt(i);
					Destination dst = (Destination)v.getTag();
					if(dst!=null && dst==lastDestination){
						if(scrollView.getScrollY()> v.getTop()){
							scrollView.smoothScrollTo(0,v.getTop());
						}
						break;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Combines whether the GPS provider is enabled with whether an active network is connected
	 * into one of four status strings. The text is added to the list only when there are no
	 * destinations; otherwise it is built and dropped.
	 */
	public static void checkStatus(){
		LocationManager lm = (LocationManager) ActivityTMT.getActivity().getSystemService(Context.LOCATION_SERVICE);

		boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		
		ConnectivityManager cm = (ConnectivityManager) ActivityTMT.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean isConnected = false; 
		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected.
		if (ni != null && ni.isConnected()) {
			isConnected=true;
		}		
		
		String text="";
		if(gpsEnabled==true && isConnected==true){
			text=ActivityTMT.getActivity().getString(R.string.state_ok);
		}else if(gpsEnabled==false && isConnected==true){
			text=ActivityTMT.getActivity().getString(R.string.state_no_gps);
		}else if(gpsEnabled==true && isConnected==false){
			text=ActivityTMT.getActivity().getString(R.string.state_no_data);
		}else{
			text=ActivityTMT.getActivity().getString(R.string.state_no_gps_no_data);
		}

		if(ApplicationTMT.destinations.size()==0){
			TextView txt = new TextView(ActivityTMT.getActivity());
			txt.setTextColor(Color.WHITE);
			txt.setTextSize(15);
			// Indents the status text by 20 dp on the left and top, converted to pixels for
			// setPadding.
			txt.setPadding((int)Helper.convertDpToPixel(20), (int)Helper.convertDpToPixel(20), 0, 0 );
			txt.setText(text);
			((LinearLayout)ActivityTMT.getActivity().findViewById(R.id.scrollerContent)).addView(txt);			
		}
	}		
	
	//---------------------------------------------------------------------------
	public ScreenMain(){
		// Each new instance resets the static flag, so a fresh screen assumes the icon bar is at
		// rest.
		iconsVisible=true;
	}
	
	
	/**
	 * Back on the main screen closes the whole activity instead of returning to a previous screen.
	 */
	public void onBackPressed() {
		super.onBackPressed();
        ActivityTMT.getActivity().finish();
    }



	/**
	 * Slides both the icons bar and the vehicles bar up over 500 ms by the icons bar's height plus
	 * 25 px; both use the icons height so they move together. For example, a height of 120 gives
	 * translationY going from 0 to -145. The refresh menu item is then shown.
	 */
	public static void hideIcons(){
		if(iconsVisible){

			ObjectAnimator anim = ObjectAnimator.ofFloat(ActivityTMT.getActivity().findViewById(R.id.icons), "translationY",
														 new float[] { 0f, - ActivityTMT.getActivity().findViewById(R.id.icons).getHeight()-25});
			anim.setDuration(500);
			anim.start();

			anim = ObjectAnimator.ofFloat(ActivityTMT.getActivity().findViewById(R.id.vehicles), "translationY",
													 new float[] { 0f, - ActivityTMT.getActivity().findViewById(R.id.icons).getHeight()-25});
			anim.setDuration(500);
			anim.start();
			
			ActivityTMT.getActivity().refreshMenuItem.setVisible(true);
			ActivityTMT.getActivity().refreshMenuItem.setEnabled(true);
			
			iconsVisible=false;
		}
	}
	
	/**
	 * Reverses hideIcons: both bars slide from minus the icons height minus 25 back to 0, and the
	 * refresh item is hidden again.
	 */
	public static void showIcons(){
		if(iconsVisible==false){
			
			ObjectAnimator anim = ObjectAnimator.ofFloat(ActivityTMT.getActivity().findViewById(R.id.icons), "translationY",
														 new float[] { -ActivityTMT.getActivity().findViewById(R.id.icons).getHeight()-25, 0f});
			anim.setDuration(500);
			anim.start();

			anim = ObjectAnimator.ofFloat(ActivityTMT.getActivity().findViewById(R.id.vehicles), "translationY",
													 new float[] { -ActivityTMT.getActivity().findViewById(R.id.icons).getHeight()-25, 0f});
			anim.setDuration(500);
			anim.start();
			
			ActivityTMT.getActivity().refreshMenuItem.setVisible(false);
			ActivityTMT.getActivity().refreshMenuItem.setEnabled(false);
			
			iconsVisible=true;
		}
	}
}
