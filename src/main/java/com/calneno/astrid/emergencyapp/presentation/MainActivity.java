/*
 * Hosts the app's single main screen: it swaps the home, registration, learning, emergency-contact
 * and chat fragments into one container and listens to the chat, call and media-upload services
 * obtained from BeanProvider. onCreate lays out the edge-to-edge window, chooses the first
 * fragment from the stored user state, registers the listeners and asks for permissions. Fragment
 * loads requested while the activity is not resumed are parked in pendingFragment and applied in
 * onResumeFragments. onPause starts two background timers unless a call is ongoing or a chat is
 * being opened, and the next resume cancels them and may return home. Upload callbacks drive a
 * progress dialog and a result popup.
 */
package com.calneno.astrid.emergencyapp.presentation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calneno.astrid.emergencyapp.Constants;
import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.ReconnectivityService;
import com.calneno.astrid.emergencyapp.application.chat.ChatService;
import com.calneno.astrid.emergencyapp.application.chat.ChatSessionListener;
import com.calneno.astrid.emergencyapp.domain.ICEContact;
import com.calneno.astrid.emergencyapp.domain.UserState;
import com.calneno.astrid.emergencyapp.domain.notification.GcmBroadcastReceiver;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.FileUpload.IUploadTaskListener;
import com.calneno.astrid.emergencyapp.infrastructure.Keyboard;
import com.calneno.astrid.emergencyapp.infrastructure.PermissionUtils;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnCompleteOrOnError;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.calneno.astrid.emergencyapp.presentation.call.CallListener;
import com.calneno.astrid.emergencyapp.presentation.call.HomeFragment;
import com.calneno.astrid.emergencyapp.presentation.chat.ChatFragment;
import com.calneno.astrid.emergencyapp.presentation.learning.LearningFragment;
import com.calneno.astrid.emergencyapp.presentation.navigation.NavigationDrawerFragment;
import com.calneno.astrid.emergencyapp.presentation.navigation.Section;
import com.calneno.astrid.emergencyapp.presentation.registration.address.AddressRegistrationFragment;
import com.calneno.astrid.emergencyapp.presentation.registration.extra.MorePersonalDataFragment;
import com.calneno.astrid.emergencyapp.presentation.registration.ice.CreateICEFragment;
import com.calneno.astrid.emergencyapp.presentation.registration.ice.EditICEFragment;
import com.calneno.astrid.emergencyapp.presentation.registration.part1.RegistrationPart1Fragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
  ChatSessionListener, CallListener, IUploadTaskListener {

  public static final String TAG = "MainActivity";
  public static final String FLAG_EDIT_USER_DATA = "edit_user_data";
  /**
   * Delay after onPause before the first background timer fires; both this and the next value are
   * in seconds and are read only by stopBackgroundActionsWithDelay.
   */
  private static final int SECONDS_IN_BACKGROUND_BEFORE_PAUSING_CHAT = 5;
  private static final int SECONDS_IN_BACKGROUND_BEFORE_STOPPING_CHAT = 30;
  private NavigationDrawerFragment navigationDrawerFragment;
  /**
   * Class of the fragment most recently committed by loadFragment; it is assigned only there, and
   * the on() checks read it to decide back, menu and chat behaviour.
   */
  private Class currentFragment;
  /**
   * Fragment whose load was requested while the activity was not resumed, or whose transaction
   * threw; onResumeFragments loads it and clears it.
   */
  private Fragment pendingFragment;
  private DrawerLayout drawerLayout;
  /**
   * Request code passed to the Play services error dialog; onActivityResult matches on it to
   * re-check availability.
   */
  private int PLAY_SERVICES_REQUEST = 1;
  private boolean registrationErrorShown = false;
  private ChatFragment chatFragment;
  private android.app.AlertDialog termsDialog;
  /**
   * True between onResumeFragments and onPause; loadFragment, the chat callbacks and the
   * reconnection callback act only while it is set.
   */
  private boolean isResumed = false;
  private PowerManager.WakeLock screenWakeLock;
  private Subscription pausingChatTimeoutSubscription;
  private Subscription stoppingChatTimeoutSubscription;
  /**
   * Set by a background timer when a chat fragment exists, so that the next resume goes back to
   * the home screen.
   */
  private boolean chatStoppedFromBackground = false;
  /**
   * Set when a chat is being opened and cleared once the chat is shown at onPause or by goHome;
   * while set, onPause does not start the background timers.
   */
  private boolean chatStarting = false;
  /**
   * Kept up to date by the call callbacks; a call in progress stops onPause from starting the
   * background timers.
   */
  private boolean ongoingCall = false;
  private AlertDialog mUploadProgressDialog;
  private ContentLoadingProgressBar progressBar;
  private ActivityResultLauncher<Intent> choosePhotoLauncher;
  private ActivityResultLauncher<Intent> chooseVideoLauncher;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      // Passing null instead of the saved state means the fragment manager has no saved fragments
      // to restore, so the container is filled only by the loads below.
      super.onCreate(null);
      WindowCompat.setDecorFitsSystemWindows(getWindow(), false); // this will draw the app edge-to-edge

      setContentView(R.layout.activity_main);

      // set correct padding for bottom navigation to avoid overlap with system UI
      View layout = findViewById(R.id.container);
      layout.setFitsSystemWindows(false);
      // Recomputes the container padding every time insets change, so the content sits above the
      // keyboard when it is open and above the navigation bar otherwise.
      ViewCompat.setOnApplyWindowInsetsListener(layout, (v, insets) -> {
        Insets navBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

        // check if the keyboard is open
        final int keyboardMargin = insets.isVisible(WindowInsetsCompat.Type.ime()) ? imeInsets.bottom : navBarInsets.bottom;

        // add margin for internal padding so the content doesn't go up under the status bar
        final DisplayMetrics displayMetrics = v.getResources().getDisplayMetrics();
        // Converts 45 dp to pixels, rounding to the nearest pixel; with a density of 2.0 it gives
        // (int) (90 + 0.5) = 90 px.
        final Integer topPadding = (int) (45 * displayMetrics.density + 0.5f);
        v.setPadding(0, topPadding, 0, keyboardMargin);

        // Returning the insets unchanged lets child views still see them.
        return insets;
      });
      ViewCompat.requestApplyInsets(layout); // padding needs to be requested manually

      drawerLayout = findViewById(R.id.drawer_layout);

      setupActionBar();

      // The drawer fragment is declared in the layout, so it exists once setContentView has run
      // and can be wired to the DrawerLayout found above.
      navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
      navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);

      checkGooglePlayServices(true);

      BeanProvider.beanProvider().configurationService().getConfiguration();
      // Home is loaded first, so it becomes the bottom back stack entry that onHome counts on; the
      // registration screen below, when needed, is stacked on top of it.
      loadFragment(new HomeFragment());
      onNewIntent(getIntent());

      UserState userState = BeanProvider.beanProvider().userService().getUser().getState();
      // The registration screen opens for an incomplete user, or when the activity was started
      // with the edit-user-data action, whatever the stored state.
      if (userState == UserState.INCOMPLETE || FLAG_EDIT_USER_DATA.equals(getIntent().getAction())) {
        goToRegistrationPart1();
      } else if (userState == UserState.COMPLETE) {
        // Only a complete user gets the registration retry; states other than INCOMPLETE and
        // COMPLETE get neither branch.
        BeanProvider.beanProvider().registrationService().startRegistrationRetry(this);
      }

      // Both chat services report to this activity; onResumeFragments registers the same listeners
      // again on each resume.
      BeanProvider.beanProvider().chatService().addChatSessionListener(this);
      BeanProvider.beanProvider().chatServiceSim2().addChatSessionListener(this);
      BeanProvider.beanProvider().callService().setCallListener(this);

      checkPermissions();
      createMediaHandlers();

      // Launch action asking for an immediate location update, as the location notification's tap
      // and NotificationDialogActivity's OK give it.
      if (GcmBroadcastReceiver.LOCATION_REQUEST.equals(getIntent().getAction())) {
        BeanProvider.beanProvider().locationService().sendLocationUpdate();
      }
    } catch (Exception loadException) {
      Utilities.LogError(TAG, "Exception launching the app: " + loadException.toString());
    }
  }

  private void checkPermissions() {
    // The required permission set is requested in one batch, and only when at least one of them is
    // missing.
    String[] permissions = Constants.REQUIRED_PERMISSIONS;
    if (!PermissionUtils.havePermissions(this, permissions)) {
      PermissionUtils.requestMultiple(this, permissions, Constants.ALL_PERMISSIONS_REQUEST_CODE);
    }

    // request background location permission on Android 10 (Q) and up, where it exists
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        showBackgroundLocationAlertDialog();
      }
    }

    // add explicit request to POST_NOTIFICATIONS on Android 13
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // POST_NOTIFICATIONS is requested through the launcher registered at the end of the class,
      // whose result is ignored.
      if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
      }
    }

  }

  private void createMediaHandlers() {
    // Register the launchers to get a photo or video
    choosePhotoLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      activityResult -> {
        // A cancelled picker or one that returns no intent uploads nothing.
        if (activityResult.getResultCode() == RESULT_OK && activityResult.getData() != null) {
          Uri photoUri = activityResult.getData().getData();
          if (photoUri != null) {
            String sessionId = BeanProvider.beanProvider().sessionRepository().getStoredSessionId();
            try {
              // This activity is passed as the upload listener, so the upload callbacks below
              // receive the progress, result and errors of this upload, tagged with the stored
              // session id.
              BeanProvider.beanProvider().mediaFileUpload().Upload(photoUri, sessionId, this, "image/*");
            } catch (FileNotFoundException e) {
              Log.e(TAG, e.toString());
            }
          }
        }
      }
    );

    // Works like the photo launcher but uploads with the video MIME type.
    chooseVideoLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      activityResult -> {
        if (activityResult.getResultCode() == RESULT_OK && activityResult.getData() != null) {
          Uri videoUri = activityResult.getData().getData();
          String sessionId = BeanProvider.beanProvider().sessionRepository().getStoredSessionId();
          try {
            BeanProvider.beanProvider().mediaFileUpload().Upload(videoUri, sessionId, this, "video/*");
          } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
          }
        }
      }
    );
  }

  private void showTermsAndConditionsAlertDialog() {
    android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
    alertDialog.setTitle(getString(R.string.gdpr_title));

    // Linkify turns web addresses and other recognised patterns in the message into clickable
    // spans.
    SpannableString message = new SpannableString(getString(R.string.gdpr_message));
    Linkify.addLinks(message, Linkify.ALL);

    alertDialog.setMessage(message);

    alertDialog.setPositiveButton(getString(R.string.gdpr_accept),
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Acceptance is stored through the user service, which stops onResumeFragments from
          // showing the dialog again.
          BeanProvider.beanProvider().userService().setAcceptedTermsAndConditions();
          dialog.dismiss();
        }
      });

    alertDialog.setNegativeButton(getString(R.string.gdpr_decline),
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Declining sends the user to the home screen without recording anything, so the dialog
          // is offered again on a later resume.
          Intent startMain = new Intent(Intent.ACTION_MAIN);
          startMain.addCategory(Intent.CATEGORY_HOME);
          startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(startMain);
        }
      });

    final android.app.AlertDialog alert = alertDialog.create();
    // Kept so that onResumeFragments can tell whether this dialog is still on screen.
    termsDialog = alert;

    alert.show();

    // The dialog's message view exists only once the dialog has been shown, so the movement method
    // that makes the linked spans clickable is set after show().
    final TextView messageView = alert.findViewById(android.R.id.message);
    messageView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  private void showBackgroundLocationAlertDialog() {

    android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);

    alertDialog.setMessage(getString(R.string.backgroundlocation_message));

    final Activity activityReference = this;
    alertDialog.setPositiveButton(getString(R.string.backgroundlocation_accept),
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          // The permission request is made only after the user agrees; declining just closes the
          // dialog, and checkPermissions shows it again the next time it runs without the
          // permission.
          ActivityCompat.requestPermissions(activityReference, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
        }
      });

    alertDialog.setNegativeButton(getString(R.string.backgroundlocation_decline),
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });

    alertDialog.create().show();
  }

  private void setupActionBar() {

    Window window = this.getWindow();

    // A white status bar needs dark icons to stay readable, hence the light-status-bar appearance
    // on the next line.
    window.setStatusBarColor(Color.WHITE);
    new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true); // make status bar icons dark (because it's white)

    final ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);

    // Runs after the home button has been enabled, since it may disable it again for a short time.
    setupActionBarAccessibility(actionBar);

    actionBar.setDisplayShowTitleEnabled(false);

    actionBar.setCustomView(R.layout.actionbar);
    actionBar.setDisplayShowCustomEnabled(true);

    // The custom view is placed inside the Toolbar, so its parent is the Toolbar; zeroing its
    // insets and padding lets the custom action bar layout span the full width.
    final Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
    parent.setContentInsetsAbsolute(0, 0);
    parent.getContentInsetEnd();
    parent.setContentInsetStartWithNavigation(0);
    parent.getContentInsetStart();
    parent.setPadding(0, 0, 0, 0);
  }

  void setupActionBarAccessibility(final ActionBar actionBar) {
    try {
      AccessibilityManager am = (AccessibilityManager) getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
      // Only with TalkBack-style touch exploration on: the home button is disabled for 2000 ms and
      // then re-enabled on the main thread.
      if (am.isEnabled() && am.isTouchExplorationEnabled()) {

        // disable clicks & keyboard usage of toolbar and menu
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

              // enable clicks & keyboard usage of toolbar and menu
              actionBar.setHomeButtonEnabled(true);
              actionBar.setDisplayHomeAsUpEnabled(true);
            }
          },
          2000);
      }
    } catch (Exception e) {
      // A failure here only leaves the home button as setupActionBar configured it.
      e.printStackTrace();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Tear-down stops the registration retry work and the location service started on resume.
    Keyboard.hide(this);

    BeanProvider.beanProvider().registrationService().onDestroy();
    BeanProvider.beanProvider().locationService().stop();
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();

    // Listeners are registered again on every resume, so this activity keeps receiving chat and
    // call events after returning to the foreground.
    BeanProvider.beanProvider().chatService().addChatSessionListener(this);
    BeanProvider.beanProvider().chatServiceSim2().addChatSessionListener(this);
    BeanProvider.beanProvider().callService().setCallListener(this);

    // A new full wake lock is acquired on each resume and released in onPause, keeping the screen
    // on while the activity is in front.
    keepTheScreenOn();
    Utilities.LogInfo(TAG, "onResumeFragments was called");

    initLocationServiceIfLocationPermission();

    // Resuming cancels both background timers before they fire; if one already fired and marked
    // the chat as stopped, the user is taken home below.
    cancelChatPausingTimer();
    cancelChatStoppingTimer();
    isResumed = true;
    if (chatStoppedFromBackground) {
      chatStoppedFromBackground = false;
      goHome();
    }
    // Runs after isResumed is set, because loadFragment would otherwise park the fragment again.
    loadPendingFragment();
    handleOnFocusEvent();
    handleReconnectionEvent();
    // A terms dialog still showing from an earlier resume is not shown twice.
    if (!BeanProvider.beanProvider().userService().hasShownTermsAndConditions() && (termsDialog == null || !termsDialog.isShowing())) {
      showTermsAndConditionsAlertDialog();
    }
  }

  private void loadPendingFragment() {
    // A parked fragment is loaded once and the slot is cleared, so a second resume does not load
    // it again.
    if (pendingFragment != null) {
      loadFragment(pendingFragment);
      pendingFragment = null;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    isResumed = false;
    screenWakeLock.release();
    // Once the chat is on screen the opening phase is over, so the flag is cleared and pausing can
    // arm the timers.
    if (on(ChatFragment.class)) {
      chatStarting = false;
    }
    // Backgrounding during a call or while a chat is still being opened starts no timers.
    if (!ongoingCall && !chatStarting) {
      stopBackgroundActionsWithDelay();
    }
  }

  private void keepTheScreenOn() {
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // FULL_WAKE_LOCK keeps both screen and keyboard light on; the tag is only a label for the
    // lock.
    screenWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
    screenWakeLock.acquire();
  }

  private void initLocationServiceIfLocationPermission() {
    // Location updates run only when fine location is granted; the service is stopped before it is
    // started so that each resume leaves a single running instance.
    int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    if (locationPermission == PackageManager.PERMISSION_GRANTED) {
      BeanProvider.beanProvider().locationService().stop();
      BeanProvider.beanProvider().locationService().start(false);
    }
  }

  private void cancelChatPausingTimer() {
    // Unsubscribing a timer that already fired has no effect, so these can be called at any time
    // once a timer exists.
    if (pausingChatTimeoutSubscription != null) {
      pausingChatTimeoutSubscription.unsubscribe();
    }
  }

  private void cancelChatStoppingTimer() {
    if (stoppingChatTimeoutSubscription != null) {
      stoppingChatTimeoutSubscription.unsubscribe();
    }
  }

  private void handleOnFocusEvent() {
    // Configuration is fetched again only when neither SIM's session is valid; both chat services
    // then try to reopen their sessions either way.
    if (!BeanProvider.beanProvider().sessionRepository().isSessionValid() &&
      !BeanProvider.beanProvider().sessionRepositorySim2().isSessionValid()) {
      BeanProvider.beanProvider().configurationService().getConfiguration();
    }
    BeanProvider.beanProvider().chatService().tryToReopenSession();
    BeanProvider.beanProvider().chatServiceSim2().tryToReopenSession();
  }

  private void handleReconnectionEvent() {
    // The callback is registered on every resume and checks isResumed when it runs, so a
    // reconnection while in the background reopens nothing.
    ReconnectivityService.whenReconnected(new ReconnectivityService.OnReconnected() {
      @Override
      public void process() {
        if (isResumed) {
          BeanProvider.beanProvider().chatService().tryToReopenSession();
          BeanProvider.beanProvider().chatServiceSim2().tryToReopenSession();
        }
      }
    });
  }

  private void stopBackgroundActionsWithDelay() {
    // Both timers run the same checks, after 5 and 30 seconds; goToChatFragment cancels only the
    // 30-second one, and the next resume cancels both.
    pausingChatTimeoutSubscription =
      Observable.timer(SECONDS_IN_BACKGROUND_BEFORE_PAUSING_CHAT, TimeUnit.SECONDS)
        .subscribe(
          new JustOnCompleteOrOnError<Long>() {
            @Override
            public void onCompleted() {
              // The body runs unless the activity is resumed and a call is ongoing at the same
              // time.
              if (!isResumed || !ongoingCall) {
                if (chatFragment != null) {
                  // Marks that a chat was open while the app was in the background; the next
                  // onResumeFragments sees the flag and goes home.
                  chatStoppedFromBackground = true;
                }
                // Location updates are stopped only when neither SIM has a valid session, so an
                // open session keeps them running.
                if (!(BeanProvider.beanProvider().sessionRepository().isSessionValid()) && !(BeanProvider.beanProvider().sessionRepositorySim2().isSessionValid())) {
                  BeanProvider.beanProvider().locationService().stop();
                }
              }
            }

            @Override
            public void onError(Throwable e) {
              Utilities.LogError(TAG, "Error when waiting to PAUSE chat", e);
            }
          }
        );

    stoppingChatTimeoutSubscription =
      Observable.timer(SECONDS_IN_BACKGROUND_BEFORE_STOPPING_CHAT, TimeUnit.SECONDS)
        .subscribe(
          new JustOnCompleteOrOnError<Long>() {
            @Override
            public void onCompleted() {
              if (!isResumed || !ongoingCall) {
                if (chatFragment != null) {
                  chatStoppedFromBackground = true;
                }
                if (!(BeanProvider.beanProvider().sessionRepository().isSessionValid()) && !(BeanProvider.beanProvider().sessionRepositorySim2().isSessionValid())) {
                  BeanProvider.beanProvider().locationService().stop();
                }
              }
            }

            @Override
            public void onError(Throwable e) {
              Utilities.LogError(TAG, "Error when waiting to STOP chat", e);
            }
          }
        );
  }

  private boolean checkGooglePlayServices(boolean showRecoveryDialogs) {
    // Returns true only when Play services report SUCCESS; any other result returns false, with an
    // error dialog only when the error can be fixed by the user and dialogs are allowed.
    int googlePlayServicesAvailable =
      GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
      return true;
    }

    if (GooglePlayServicesUtil.isUserRecoverableError(googlePlayServicesAvailable) && showRecoveryDialogs) {
      // The dialog's result comes back to onActivityResult with PLAY_SERVICES_REQUEST, which
      // checks again without dialogs so no second dialog is shown.
      GooglePlayServicesUtil.getErrorDialog(googlePlayServicesAvailable, this, PLAY_SERVICES_REQUEST).show();
    }
    return false;
  }

  @Override
  public void onBackPressed() {
    Keyboard.hide(this);
    // Back closes the activity on the chat screen, on the home screen, or on the first
    // registration screen while the user is incomplete; elsewhere it pops the top fragment
    // immediately.
    if (on(ChatFragment.class)) {
      finish();
    } else if (onHome()) {
      finish();
    } else if (onFirstRegistrationScreenAndNoUserIsCompleted()) {
      finish();
    } else {
      getSupportFragmentManager().popBackStackImmediate();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // While the chat is shown the home button is consumed here and does nothing.
    if (item.getItemId() == android.R.id.home && ((on(ChatFragment.class)))) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private boolean onFirstRegistrationScreenAndNoUserIsCompleted() {
    boolean firstRegistrationScreenIsDisplayed = on(RegistrationPart1Fragment.class);
    // The first registration screen closes the app on back only before the user has been
    // completed; after that, back returns to the previous screen.
    return firstRegistrationScreenIsDisplayed && !BeanProvider.beanProvider().userService().isUserCompleted();
  }

  private boolean on(Class fragmentClass) {
    // True when the argument is the current fragment's class or a subclass of it; for example,
    // with ChatFragment current, on(ChatFragment.class) is true and on(HomeFragment.class) is
    // false.
    return currentFragment != null && currentFragment.isAssignableFrom(fragmentClass);
  }

  private boolean onHome() {
    // Every loadFragment call adds one back stack entry and home is loaded first, so a count of
    // one or zero means only home, or nothing, is in the stack.
    return getSupportFragmentManager().getBackStackEntryCount() <= 1;
  }

  public void goToRegistrationPart1() {
    loadFragment(new RegistrationPart1Fragment());
  }

  public void goToMoreFieldsFragment() {
    loadFragment(
      new MorePersonalDataFragment(
        BeanProvider.beanProvider().userService(),
        BeanProvider.beanProvider().languageService(),
        BeanProvider.beanProvider().genderService()
      )
    );
  }

  public void goToAddressRegistration() {
    loadFragment(
      new AddressRegistrationFragment(
        BeanProvider.beanProvider().countryService(),
        BeanProvider.beanProvider().userService()
      )
    );
  }

  public void goToAddICEFragment() {
    loadFragment(
      new CreateICEFragment(
        BeanProvider.beanProvider().countryService(),
        BeanProvider.beanProvider().userService(),
        BeanProvider.beanProvider().iceValidator()
      )
    );
  }

  private void goToChatFragment(ChatService chatService) {
    // Marks the chat as being opened and cancels the 30-second timer; the flag keeps onPause from
    // starting new timers until the chat is shown.
    chatStarting = true;
    cancelChatStoppingTimer();
    chatFragment =
      new ChatFragment(
        MainActivity.this,
        chatService,
        BeanProvider.beanProvider().iconService(),
        BeanProvider.beanProvider().chatIconRepository()
      );
    // The chat fragment is kept in a field because later callbacks enable or disable sending on
    // it; the drawer is locked closed while chatting.
    loadFragment(chatFragment);
    enableDrawer(false);
  }

  public void enableDrawer(boolean enabled) {
    // Locking closed means the drawer cannot be swiped open; the navigation fragment and the
    // action bar home icon are switched to match.
    drawerLayout.setDrawerLockMode(
      enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED
    );
    navigationDrawerFragment.enableDrawer(enabled);

    //hook up back button
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(enabled);
    }
  }

  private void goToLearning() {
    loadFragment(new LearningFragment());
  }

  public void editICEContact(int contactIndex) {
    EditICEFragment editICEFragment =
      new EditICEFragment(
        BeanProvider.beanProvider().countryService(),
        BeanProvider.beanProvider().userService(),
        BeanProvider.beanProvider().iceValidator()
      );

    // The index is read from the stored user's ICE contact list and passed to the fragment with
    // the contact, so the edit can be written back to the same position.
    editICEFragment.setLoadedContact(
      contactIndex,
      BeanProvider.beanProvider().userService().getUser().getIceContacts().get(contactIndex)
    );

    loadFragment(editICEFragment);
  }

  public void loadFragment(Fragment fragment) {
    // Nothing is loaded once the activity is finishing, not even parked for later.
    if (isFinishing()) {
      return;
    }

    try {
      if (isResumed) {
        FragmentManager fm = getSupportFragmentManager();
        // currentFragment is updated before the commit, so the on() checks already see the new
        // fragment when the transaction runs its callbacks.
        currentFragment = fragment.getClass();
        fm.beginTransaction().replace(R.id.container, fragment).addToBackStack("").commit();
        // Running the pending transactions at once makes the new fragment active before this
        // method returns.
        fm.executePendingTransactions();
        pendingFragment = null;
      } else {
        pendingFragment = fragment;
      }
    } catch (Exception e) {
      // transaction failed: keep the fragment to load it on the next resume
      pendingFragment = fragment;
    }
  }

  public void goHome() {
    // Clears the chat state before clearing the stack, then reopens the drawer and loads a fresh
    // home fragment.
    chatStarting = false;
    // The chat is no longer shown, so the background timers no longer send the user home.
    chatFragment = null;
    emptyBackStack();

    enableDrawer(true);
    loadFragment(new HomeFragment());
  }

  private void emptyBackStack() {
    FragmentManager fm = getSupportFragmentManager();
    // popBackStack only queues a pop, so the count read in the loop stays the same and one pop is
    // queued per existing entry.
    for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
      fm.popBackStack();
    }
  }

  @Override
  public void onNavigationDrawerItemSelected(Section section) {
    // Clears the back stack of the framework fragment manager before moving to the chosen section;
    // sections other than the three listed below do nothing further.
    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    if (section.of(HomeFragment.class)) {
      goHome();
    } else if (section.of(RegistrationPart1Fragment.class)) {
      goToRegistrationPart1();
    } else if (section.of(LearningFragment.class)) {
      goToLearning();
    }
  }

  @Override
  public void operatorEnabledChat(ChatService chatService) {
    Utilities.LogInfo(TAG, "operatorEnabledChat");
    // The chat fragment is created only when the chat is not already shown, and message sending is
    // enabled in both cases.
    if (!on(ChatFragment.class)) {
      goToChatFragment(chatService);
    }

    chatFragment.enableMessageSending();
  }

  @Override
  public void userAndOperatorAreConnected() {
    BeanProvider.beanProvider().configurationService().getConfiguration();
  }

  @Override
  public void userIsDisconnected() {
    // Periodic location updates stop on any disconnection; the UI changes and session reopening
    // happen only while the activity is resumed and not finishing.
    BeanProvider.beanProvider().locationService().stopSendingPeriodicUpdates();
    if (!isFinishing() && isResumed) {
      if (on(ChatFragment.class)) {
        // The chat stays open with sending disabled until a later operatorEnabledChat enables it
        // again.
        chatFragment.disableMessageSending();
      }
      BeanProvider.beanProvider().chatService().tryToReopenSession();
      BeanProvider.beanProvider().chatServiceSim2().tryToReopenSession();
    }
  }

  @Override
  public void operatorIsDisconnected() {
    Utilities.LogInfo(TAG, "operatorIsDisconnected");
    BeanProvider.beanProvider().locationService().stopSendingPeriodicUpdates();
    // The chat screen is left only when it is shown in a resumed activity; the toast follows the
    // return home.
    if (!isFinishing() && isResumed && on(ChatFragment.class)) {
      goHome();
      displayChatEndedError();
    }
  }

  @Override
  public void sessionIsEnded() {
    // Handled the same way as an operator disconnection: stop location updates and, when the chat
    // is shown in a resumed activity, go home with a toast.
    BeanProvider.beanProvider().locationService().stopSendingPeriodicUpdates();
    if (!isFinishing() && isResumed && on(ChatFragment.class)) {
      goHome();
      displayChatEndedError();
    }
  }

  private void displayChatEndedError() {
    Toast.makeText(this, R.string.chat_ended_message, Toast.LENGTH_LONG).show();
  }

  public Class getCurrentFragment() {
    return currentFragment;
  }

  @Override
  public void callStarted() {
    Utilities.LogInfo(TAG, "Call started");
    // onPause and both background timers read this flag.
    ongoingCall = true;
  }

  @Override
  public void callEnded() {
    Utilities.LogInfo(TAG, "Call ended");
    BeanProvider.beanProvider().locationService().stopSendingPeriodicUpdates();
    ongoingCall = false;
  }

  @Override
  public void callCanceled() {
    Utilities.LogInfo(TAG, "Call canceled");
    BeanProvider.beanProvider().locationService().stopSendingPeriodicUpdates();
    ongoingCall = false;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Any configuration change ends this instance and starts MainActivity again; the intent names
    // the class, so it opens this activity whatever its action.
    finish();
    Intent intent = new Intent(this, MainActivity.class);
    String packageName = getApplicationContext().getPackageName();
    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
    boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
    // Apps that already ignore battery optimizations get the general settings action; others get
    // the per-app request action with a package URI.
    if (isIgnoringBatteryOptimizations) {
      intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    } else {
      intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      intent.setData(Uri.parse("package:" + packageName));
    }
    startActivity(intent);
  }

  public void displayRegistrationError() {
    // Shown at most once per activity instance, because the flag is never reset, and only while
    // resumed; the dialog is built on the UI thread.
    if (!registrationErrorShown && isResumed) {
      registrationErrorShown = true;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          new android.app.AlertDialog.Builder(MainActivity.this)
            .setMessage(getString(R.string.registration_failed))
            .setPositiveButton(
              R.string.ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }
            )
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
        }
      });
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the Play services request is handled here; other codes go to the superclass only.
    if (requestCode == PLAY_SERVICES_REQUEST) {
      checkGooglePlayServices(false);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Fragments ask through this activity, so the result is handed on to the fragment shown.
    Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
    if (shown != null) {
      shown.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void uploadStarted() {
    // The progress dialog is built on the main thread after a 50 ms delay.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        showMediaUploadPopup();
        Log.v(TAG, "uploadStarted ");
      }
    }, 50);
  }

  @Override
  public void setUploadProgress(int progress) {
    // Progress arrives before the popup exists and after it has been closed, so the bar is updated
    // only while set.
    if (progressBar != null) {
      progressBar.setProgress(progress);
    }
    Log.v(TAG, "setUploadProgress " + progress);
  }

  @Override
  public void uploadFailed(Exception ex) {
    // Error handling runs on the main thread after a 500 ms delay; a null exception only gets the
    // log line.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        if (ex != null) {
          if (ex instanceof InterruptedIOException) {
            // upload was interrupted on purpose: no error popup
          } else {
            // The progress dialog is closed before the error popup opens; failures while closing
            // it are ignored.
            if (mUploadProgressDialog != null) {
              try {
                progressBar.setProgress(0);
                mUploadProgressDialog.dismiss();
              } catch (Exception exc) {
              }
            }
            AlertDialog.Builder alertbox = new AlertDialog.Builder(MainActivity.this);
            // The popup shows the exception's own text, its class name included.
            alertbox.setMessage(ex.toString() + "");
            alertbox.setTitle(getString(R.string.uploadmedia_errorpopup_title));
            alertbox.setCancelable(true);
            alertbox.setNeutralButton(getString(R.string.uploadmedia_errorpopup_close), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // Nothing
              }
            });
            alertbox.create().show();
          }
        }
        Log.v(TAG, "uploadFailed " + ex);
      }
    }, 500);
  }

  @Override
  public void uploadCanceled() {
    // Clearing both references makes later progress updates do nothing and lets a new upload
    // create a fresh dialog.
    if (mUploadProgressDialog != null) {
      mUploadProgressDialog.dismiss();
      mUploadProgressDialog = null;
      progressBar = null;
    }
  }

  @Override
  public void uploadCompleted(final URL uploadedMediaPath) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The bar is set to 100 before the dialog closes; the success popup is shown even when no
        // progress dialog was open.
        if (mUploadProgressDialog != null) {
          progressBar.setProgress(100);
          mUploadProgressDialog.dismiss();
          mUploadProgressDialog = null;
        }
        AlertDialog.Builder alertbox = new AlertDialog.Builder(MainActivity.this);
        alertbox.setMessage(getString(R.string.uploadmedia_successpopup_message));
        alertbox.setTitle(getString(R.string.uploadmedia_successpopup_title));
        alertbox.setCancelable(true);
        alertbox.setPositiveButton(getString(R.string.uploadmedia_successpopup_ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Nothing
          }
        });
        alertbox.create().show();
      }
    });
  }

  private void showMediaUploadPopup() {
    final LayoutInflater inflater = LayoutInflater.from(this);
    // The progress bar is kept in a field so setUploadProgress can update it while the dialog is
    // open.
    final View customView = inflater.inflate(R.layout.mediaupload_progressdialog, null);
    progressBar = customView.findViewById(R.id.progressBar);
    AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
    alertbox.setView(customView);
    alertbox.setTitle(getString(R.string.uploadmedia_progresspopup_title));
    // The dialog cannot be dismissed by back or outside taps; its cancel button asks the upload to
    // stop.
    alertbox
      .setCancelable(false)
      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        BeanProvider.beanProvider().mediaFileUpload().Cancel();
      }
    });
    mUploadProgressDialog = alertbox.create();
    mUploadProgressDialog.show();
  }

  public void showMediaOptions() {
    try {
      // The position of each entry in this array is the item index checked below: 0 opens the
      // photo picker and 1 the video picker.
      final CharSequence[] items = {getString(R.string.choose_photo), getString(R.string.choose_video)};
      android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
      builder.setItems(items, (dialog, item) -> {
          dialog.dismiss();
          // ACTION_GET_CONTENT with a MIME type lets the user pick an existing file of that kind;
          // the result goes to the matching launcher registered in createMediaHandlers.
          Intent mediaSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
          if (item == 0) {
            // Choose photo
            mediaSelectionIntent.setType("image/*");
            choosePhotoLauncher.launch(mediaSelectionIntent);
          } else if (item == 1) {
            // Choose video
            mediaSelectionIntent.setType("video/*");
            chooseVideoLauncher.launch(mediaSelectionIntent);
          }
        }
      ).show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Register the permissions callback for the system permissions dialog;
  // the result is not used.
  private final ActivityResultLauncher<String> requestPermissionLauncher =
    registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
    });

}
