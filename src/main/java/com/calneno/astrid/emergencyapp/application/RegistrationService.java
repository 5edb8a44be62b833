/*
 * Registers the user's phone number and push device token with the server and stores the account
 * ID that comes back, for the first SIM and, when present, a second SIM. registerUser validates
 * each answer before storing it. reRegisterUserDeviceTokenChanged chains the two SIM
 * registrations. On failure a Timer retries every 30 seconds until an attempt succeeds or
 * stopRegistrationRetry runs.
 */
package com.calneno.astrid.emergencyapp.application;

import androidx.annotation.NonNull;

import com.calneno.astrid.emergencyapp.application.notification.GcmService;
import com.calneno.astrid.emergencyapp.domain.PhoneNumber;
import com.calneno.astrid.emergencyapp.domain.UserState;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.calneno.astrid.emergencyapp.infrastructure.rest.registration.RegistrationAnswer;
import com.calneno.astrid.emergencyapp.infrastructure.rest.registration.RegistrationResource;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class RegistrationService {
    private static final long RETRY_DELAY_MILLIS = 30000; // 30 sec in ms
    private static final String TAG = "RegistrationService";
    private GcmService gcmService;
    private RegistrationResource registrationResource;
    private UserService userService;
    /**
     * Only the most recent Timer is kept, and it holds at most one pending attempt.
     */
    private Timer registrationRetryTimer;

    public RegistrationService(GcmService gcmService, RegistrationResource registrationResource, UserService userService) {
        this.gcmService = gcmService;
        this.registrationResource = registrationResource;
        this.userService = userService;
    }

    public Observable<RegistrationAnswer> registerUser() {
        // A user who is not yet registered is marked COMPLETE before the request goes out.
        if (!userService.isUserRegistered()) {
            userService.setUserState(UserState.COMPLETE);
        }
        // Exceptions thrown while reading the number or the token come back as an error observable
        // instead of being thrown.
        try {
            return registerUser(userService.getUser().getPhoneNumber().getFormattedNumber(), gcmService.getDeviceToken(), false);
        } catch (Exception e) {
            return Observable.error(new Exception("Registration failed " + e));
        }
    }

    public Observable<RegistrationAnswer> registerUserSim2() {
        // Unlike registerUser, this has no try, so an exception while reading the second number or
        // the token is thrown to the caller. The one caller below checks the number first.
        return registerUser(userService.getUser().getPhoneNumber2().getFormattedNumber(), gcmService.getDeviceToken(), true);
    }

    public void reRegisterUserDeviceTokenChanged() {
        if (userService.isUserRegistered()) {
            Utilities.LogInfo(TAG, "Reregister current registered user because device token changed.");
            // Both subscribeOn and observeOn use the io scheduler, so the request and these
            // callbacks run off the main thread.
            registerUser()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Action1<RegistrationAnswer>() {
                        @Override
                        public void call(RegistrationAnswer registrationAnswer) {
                            Utilities.LogInfo(TAG, "User reregistered because device token changed success.");

                            PhoneNumber phoneNumber2 = userService.getUser().getPhoneNumber2();
                            // The second SIM is registered only after the first succeeds and only
                            // when it has a non-empty number. A failure for the second SIM is
                            // ignored and not retried.
                            if (phoneNumber2 == null || phoneNumber2.getNumber().isEmpty()) {
                                return;
                            }

                            registerUserSim2()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(Schedulers.io())
                                    .subscribe(new Action1<RegistrationAnswer>() {
                                @Override
                                public void call(RegistrationAnswer registrationAnswer) {
                                    Utilities.LogInfo(TAG, "User reregistered Sim 2 because device token changed success.");
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                }
                            });
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Utilities.LogInfo(TAG, "User reregistered because device token changed failed, retry later.");
                            // No activity is passed, so retries started from here never show a
                            // registration error.
                            startRegistrationRetry(null);
                        }
                    });
        }
    }

    private Observable<RegistrationAnswer> registerUser(String formattedPhoneNumber, String deviceToken, final Boolean secondSim) {
        // doOnNext runs before subscribers see the answer. A null answer or an empty account ID
        // throws and turns the stream into an error, so only a valid ID is ever stored.
        return registrationResource.registerUser(formattedPhoneNumber, deviceToken)
                .doOnNext(new Action1<RegistrationAnswer>() {
                    @Override
                    public void call(RegistrationAnswer registrationAnswer) {
                        checkRegistrationAnswer(registrationAnswer);
                        storeAccountID(registrationAnswer, secondSim);
                    }
                });
    }

    private void checkRegistrationAnswer(RegistrationAnswer registrationAnswer) {
        if (registrationAnswer == null) {
            throw new RuntimeException();
        }
        if (StringUtils.isEmpty(registrationAnswer.getAccountID())) {
            throw new RuntimeException();
        }
    }

    private void storeAccountID(RegistrationAnswer registrationAnswer, Boolean secondSim) {
        String accountID = registrationAnswer.getAccountID();
        if (secondSim) {
            userService.setAccountIDSim2(accountID);
        } else {
            userService.setAccountID(accountID);
        }
    }

    /**
     * Each call cancels the previous Timer and creates a new one with one attempt after 30 s.
     */
    public void startRegistrationRetry(final MainActivity activity) {
        if (registrationRetryTimer != null) {
            registrationRetryTimer.cancel();
        }
        registrationRetryTimer = new Timer();
        // The task runs on the Timer's own background thread, not on the main thread.
        registrationRetryTimer.schedule(getRegistrationTimerTask(activity), RETRY_DELAY_MILLIS);
    }

    @NonNull
    private TimerTask getRegistrationTimerTask(final MainActivity activity) {
        return new TimerTask() {
            @Override
            public void run() {
                // Schedulers.immediate delivers the answer on whichever thread emits it, with no
                // switch to the main thread.
                registerUser().observeOn(Schedulers.immediate()).subscribe(new Action1<RegistrationAnswer>() {
                    @Override
                    public void call(RegistrationAnswer registrationAnswer) {
                        Utilities.LogDebug("registration service", "user registered");
                    }


                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable throwable) {
                        // activity is null for retries started after a device token change, and in
                        // that case no error is shown.
                        if (activity != null) {
                            activity.displayRegistrationError();
                        }
                        // Each failure schedules a fresh attempt 30 s later, so retries continue
                        // until one succeeds or stopRegistrationRetry cancels the timer.
                        startRegistrationRetry(activity);
                    }
                });
            }
        };
    }

    public void stopRegistrationRetry() {
        // The field stays set after cancelling. A later startRegistrationRetry cancels it again,
        // which Timer allows without effect.
        if (registrationRetryTimer != null) {
            registrationRetryTimer.cancel();
        }
    }

    public void onDestroy() {
        stopRegistrationRetry();
    }
}
