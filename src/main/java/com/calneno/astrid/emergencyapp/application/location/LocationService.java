/*
 * Pushes the device location to a backend session through setSessionValuesResource and coordinates
 * with two chat connections, a primary one and a second SIM line, using XMPP features. The
 * location repository is the source, and start/stop switch its listening. When
 * startLocationUpdates receives a session id, two flows begin. Filtered location changes are
 * uploaded and then announced as a "Location"/"New" get on each connected chat, and incoming
 * "Location"/"Request" gets on either chat are answered by uploading the latest location and
 * replying "OK". sendLocationUpdate() does a single push, reusing the stored sessions when valid
 * and creating new ones otherwise. A last-known fused-provider location serves as the fallback for
 * getDefaultLocation.
 */
package com.calneno.astrid.emergencyapp.application.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.application.chat.ChatService;
import com.calneno.astrid.emergencyapp.domain.SessionRepository;
import com.calneno.astrid.emergencyapp.domain.location.LocationRepository;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnNext;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnNextOrOnError;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.calneno.astrid.emergencyapp.infrastructure.rest.call.CreateSessionResource;
import com.calneno.astrid.emergencyapp.infrastructure.rest.call.SetSessionValuesAnswer;
import com.calneno.astrid.emergencyapp.infrastructure.rest.call.SetSessionValuesResource;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPFeature;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import org.jivesoftware.smack.packet.IQ;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LocationService {

    /**
     * Gates only the periodic sending flow. start() sets it and stopSendingPeriodicUpdates()
     * clears it; the reply-to-request flow ignores it.
     */
    private boolean shouldStartLocationUpdates = true;
    private String TAG = "LocationService";
    private Context context;
    private ChatService chatService;
    private ChatService chatServiceSim2;
    private LocationRepository locationRepository;
    private SetSessionValuesResource setSessionValuesResource;
    private NewLocationFilter newLocationFilter;
    private CreateSessionResource createSessionResource;
    private UserService userService;
    private SessionRepository sessionRepository;
    private SessionRepository sessionRepositorySim2;
    /**
     * clear() unsubscribes every member but leaves the composite usable, so later
     * startSendingPeriodicUpdates calls can add to it again.
     */
    private CompositeSubscription periodicUpdatesSubscriptions = new CompositeSubscription();

    /**
     * Filled asynchronously by the fused provider callback. It stays null until that callback
     * runs, or when the fine-location permission is not granted.
     */
    private Location defaultLocation;


    public LocationService(Context context,
                           ChatService chatService,
                           ChatService chatServiceSim2,
                           LocationRepository locationRepository,
                           SetSessionValuesResource setSessionValuesResource,
                           NewLocationFilter newLocationFilter,
                           CreateSessionResource createSessionResource,
                           UserService userService,
                           SessionRepository sessionRepository,
                           SessionRepository sessionRepositorySim2) {
        this.context = context;
        this.chatService = chatService;
        this.chatServiceSim2 = chatServiceSim2;
        this.locationRepository = locationRepository;
        this.setSessionValuesResource = setSessionValuesResource;
        this.newLocationFilter = newLocationFilter;
        this.createSessionResource = createSessionResource;
        this.userService = userService;
        this.sessionRepository = sessionRepository;
        this.sessionRepositorySim2 = sessionRepositorySim2;
        // Starts the asynchronous fetch, so getDefaultLocation right after construction may still
        // see null here.
        updateDefaultLocation();
    }


    public LocationRepository getLocationRepository() {
        return locationRepository;
    }

    @SuppressLint("MissingPermission")
    public void updateDefaultLocation() {
        try {
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener() {
                            @Override
                            public void onSuccess(Object location) {
                                LocationService.this.defaultLocation = (Location) location;
                            }
                        });

            }

        } catch (Exception e) {

        }
    }

    /**
     * Re-arms the periodic flag but does not resubscribe anything itself; periodic sending resumes
     * only on the next session id given to startLocationUpdates.
     */
    public void start(boolean idleMode) {
        locationRepository.startListening(idleMode);

        shouldStartLocationUpdates = true;
    }

    public void stop() {
        locationRepository.stopListening();
    }

    public boolean isListeningToLocationsUpdates() {
        return locationRepository.isListeningToLocationsUpdates();
    }

    public Location getDefaultLocation() {
        // Prefers the repository's location and falls back to the fused last fix, so the result
        // can be null.
        Location latestLocation = locationRepository.getDefaultLocation();
        if (latestLocation == null) {
            latestLocation = defaultLocation;
        }
        return latestLocation;
    }

    /**
     * Every session id the ticket emits starts both flows again on the io scheduler, so several
     * ids add several sets of subscriptions.
     */
    public void startLocationUpdates(Observable<String> ticket) {
        ticket.observeOn(Schedulers.io())
                .subscribe(new JustOnNextOrOnError<String>() {
                    @Override
                    public void onNext(String sessionId) {
                        startSendingPeriodicUpdates(sessionId);
                        startReplyingToUpdateRequests(sessionId);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utilities.LogError("ASTRID ERROR", e.toString());
                    }
                });
    }

    /**
     * After the flag check, each repository location that passes the shared filter is uploaded to
     * this session. Only after the server answers is a "Location"/"New" get sent, with a fresh id
     * passed as both arguments, on each line that is connected at that moment. A disconnected line
     * is skipped without retry.
     */
    void startSendingPeriodicUpdates(final String sessionId) {
        if (shouldStartLocationUpdates) {
            periodicUpdatesSubscriptions.add(locationRepository.getLocations()
                    .filter(newLocations())
                    .flatMap(new Func1<Location, Observable<String>>() {
                        @Override
                        public Observable<String> call(Location location) {
                            return sendLocationUpdate(sessionId, location);
                        }
                    })
                    .subscribe(new JustOnNext<String>() {
                        @Override
                        public void onNext(String ignored) {
                            if (chatService.isConnected()) {
                                String packetId = XMPPFeature.generateUniqueId();
                                chatService.sendFeature(packetId, "Location", "New", packetId, IQ.Type.get);
                            }
                            if (chatServiceSim2.isConnected()) {
                                String packetId = XMPPFeature.generateUniqueId();
                                chatServiceSim2.sendFeature(packetId, "Location", "New", packetId, IQ.Type.get);
                            }
                        }
                    }));
        }
    }

    /**
     * The periodic subscriptions of both lines are cancelled. Clearing the flag blocks new
     * periodic sending until start() is called.
     */
    public void stopSendingPeriodicUpdates(){
        periodicUpdatesSubscriptions.clear();
        shouldStartLocationUpdates = false;
    }

    /**
     * Listens on both chats for location request gets. For each request, the repository's latest
     * location is uploaded to the given session, and then a result IQ that echoes the request's
     * packet id is sent on the same chat. These subscriptions are not kept in
     * periodicUpdatesSubscriptions, so stopSendingPeriodicUpdates does not end them.
     */
    void startReplyingToUpdateRequests(final String sessionId) {
        chatService.getFeatures()
                .filter(locationRequests())
                .subscribe(new JustOnNext<XMPPFeature>() {
                    @Override
                    public void onNext(final XMPPFeature xmppFeature) {
                        locationRepository.getLatestLocation()
                                .flatMap(new Func1<Location, Observable<String>>() {
                                    @Override
                                    public Observable<String> call(Location location) {
                                        return sendLocationUpdate(sessionId, location);
                                    }
                                })
                                .subscribe(new JustOnNext<String>() {
                                    @Override
                                    public void onNext(String ignored) {
                                        chatService.sendFeature(xmppFeature.getPacketID(), "Location", "OK", null, IQ.Type.result);
                                    }
                                });
                    }
                });

        // The second line answers with the same session id as the first line, not with a session
        // of its own.
        chatServiceSim2.getFeatures()
                .filter(locationRequests())
                .subscribe(new JustOnNext<XMPPFeature>() {
                    @Override
                    public void onNext(final XMPPFeature xmppFeature) {
                        locationRepository.getLatestLocation()
                                .flatMap(new Func1<Location, Observable<String>>() {
                                    @Override
                                    public Observable<String> call(Location location) {
                                        return sendLocationUpdate(sessionId, location);
                                    }
                                })
                                .subscribe(new JustOnNext<String>() {
                                    @Override
                                    public void onNext(String ignored) {
                                        chatServiceSim2.sendFeature(xmppFeature.getPacketID(), "Location", "OK", null, IQ.Type.result);
                                    }
                                });
                    }
                });
    }

    /**
     * Does a one-shot push. When at least one stored session is valid, the latest location is
     * uploaded to each valid session and announced on that line's chat. When neither is valid, new
     * sessions are created from the registered user's account ids and the location is uploaded to
     * them.
     */
    public void sendLocationUpdate() {

        if (sessionRepository.isSessionValid() || sessionRepositorySim2.isSessionValid()) {
            getLatestLocation().asObservable()
                    .subscribe(new JustOnNextOrOnError<Location>() {
                        @Override
                        public void onNext(final Location location) {
                            // Each line is checked again here, so a line whose session is not
                            // valid is skipped in this branch and gets no new session.
                            if (sessionRepository.isSessionValid()) {
                                final String sessionId = sessionRepository.getStoredSessionId();
                                sendLocationUpdate(sessionId, location)
                                        .subscribe(new JustOnNext<String>() {
                                            @Override
                                            public void onNext(String ignored) {
                                                if (chatService.isConnected()) {
                                                    String packetId = XMPPFeature.generateUniqueId();
                                                    chatService.sendFeature(packetId, "Location", "New", packetId, IQ.Type.get);
                                                }

                                            }
                                        });
                            }
                            if (sessionRepositorySim2.isSessionValid()) {
                                final String sessionId = sessionRepositorySim2.getStoredSessionId();
                                sendLocationUpdate(sessionId, location)
                                        .subscribe(new JustOnNext<String>() {
                                            @Override
                                            public void onNext(String ignored) {
                                                if (chatServiceSim2.isConnected()) {
                                                    String packetId = XMPPFeature.generateUniqueId();
                                                    chatServiceSim2.sendFeature(packetId, "Location", "New", packetId, IQ.Type.get);
                                                }

                                            }
                                        });
                            }
                        }
                        @Override
                        public void onError(Throwable throwable) {
                            Utilities.LogError("Location", throwable.toString());
                        }
                    });
        } else {
            Observable<String> sessionId = createSessionResource.createSession(userService.getRegisteredUser().getAccountID());
            // zip pairs the first created session id with the first latest location and yields an
            // Observable of the upload. merge flattens it, so the subscriber sees the upload's
            // result, and errors from session creation, the location or the upload all reach
            // onError.
            Observable<String> locationUpdate = Observable.merge(
                    Observable.zip(
                            sessionId, getLatestLocation(), new Func2<String, Location, Observable<String>>() {
                                @Override
                                public Observable<String> call(String sessionId, Location latestLocation) {
                                    return sendLocationUpdate(sessionId, latestLocation);
                                }
                            }
                    ));

            locationUpdate.subscribe(new JustOnNextOrOnError<String>() {
                @Override
                public void onNext(String ignored) {
                    Utilities.LogInfo(TAG, "Location update sent");
                }

                @Override
                public void onError(Throwable throwable) {
                    Utilities.LogError(TAG, throwable.toString());
                }
            });

            // A second session is created only when the registered user has a second phone number.
            if (userService.getRegisteredUser().getPhoneNumber2() != null) {
                Observable<String> sessionId2 = createSessionResource.createSession(userService.getRegisteredUser().getAccountIDSim2());
                Observable<String> locationUpdateSim2 = Observable.merge(
                        Observable.zip(
                                sessionId2, getLatestLocation(), new Func2<String, Location, Observable<String>>() {
                                    @Override
                                    public Observable<String> call(String sessionId, Location latestLocation) {
                                        return sendLocationUpdate(sessionId, latestLocation);
                                    }
                                }
                        ));

                locationUpdateSim2.subscribe(new JustOnNextOrOnError<String>() {
                    @Override
                    public void onNext(String ignored) {
                        Utilities.LogInfo(TAG, "Location Sim2 update sent");
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Utilities.LogError(TAG, throwable.toString());
                    }
                });
            }
        }
    }

    /**
     * Maps the server's answer to the session id it was sent for, so callers learn which session
     * succeeded. The content of the answer is discarded.
     */
    private Observable<String> sendLocationUpdate(final String sessionId, final Location currentLocation) {
        return setSessionValuesResource.setSessionValues(sessionId, currentLocation).map(new Func1<SetSessionValuesAnswer, String>() {
            @Override
            public String call(SetSessionValuesAnswer setSessionValuesAnswer) {
                return sessionId;
            }
        });
    }

    /**
     * Matches only get-type features whose action is "Location" and whose mode is "Request"; the
     * "New" announcements this class sends are not matched.
     */
    private Func1<XMPPFeature, Boolean> locationRequests() {
        return new Func1<XMPPFeature, Boolean>() {
            @Override
            public Boolean call(XMPPFeature feature) {
                return feature.getAction().equals("Location")
                        && feature.getMode().equals("Request")
                        && feature.getType().equals(IQ.Type.get);
            }
        };
    }

    public Observable<Location> getLatestLocation() {
        return locationRepository.getLatestLocation();
    }


    /**
     * Returns the same filter instance every time, so its remembered last location is shared by
     * every periodic subscription started from it.
     */
    Func1<Location, Boolean> newLocations() {
        return newLocationFilter;
    }

    /**
     * Chooses between the repository's most recent location and the caller's default. It uses the
     * default when there is no repository location, when the default is both newer and more
     * accurate, or when the default is more than 15 minutes newer. For example, with a repository
     * fix at 0 ms and 10 m accuracy, a default at 1,000,000 ms with 20 m accuracy wins because
     * 1,000,000 > 900,000. The same default at 600,000 ms loses, and the repository fix is
     * returned.
     */
    public Observable<Location> getLatestLocationOrDefault(Location currentDefaultLocation) {
        Location firstLocation = null;

        // mostRecent's iterator yields the last value the source has emitted so far, or
        // currentDefaultLocation if it has emitted none. Only the first element is taken, and it
        // can be the default itself.
        for (Location location : locationRepository.getLocations().toBlocking().mostRecent(currentDefaultLocation)) {
            firstLocation = location;
            break;
        }

        // A smaller accuracy value means a tighter radius. If both values are null, the result
        // emits null.
        if (firstLocation == null || (currentDefaultLocation != null && currentDefaultLocation.getTime() > firstLocation.getTime() && currentDefaultLocation.getAccuracy() < firstLocation.getAccuracy())) {
            Utilities.LogInfo(TAG, "defaultLocation");
            return Observable.just(currentDefaultLocation);
        } else {
            // 15 * 60 * 1000 = 900,000 ms.
            if (currentDefaultLocation != null && currentDefaultLocation.getTime() - firstLocation.getTime() > 15 * 60 * 1000) {
                Utilities.LogInfo(TAG, "defaultLocation2");
                return Observable.just(currentDefaultLocation);
            }
            Utilities.LogInfo(TAG, "firstLocation");
            return Observable.just(firstLocation);
        }
    }
}
