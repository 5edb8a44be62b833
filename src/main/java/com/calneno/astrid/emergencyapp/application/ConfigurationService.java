/*
 * Downloads call options and chat icons, stores them in their repositories, fetches their images
 * through IconService and tells a single ConfigurationListener when each set is done.
 * getConfiguration starts both downloads at once and refuses to start again while one is running.
 * Each download is a cached observable shared by a main-thread notifier and by the merge that
 * clears the running flag. getStoredCallOptions and getStalkingCallOption read back what was
 * stored and fall back to default options when nothing was stored.
 */
package com.calneno.astrid.emergencyapp.application;

import be.calneno.android.eaf.xmpp.application.RetryWithDelay;

import com.calneno.astrid.emergencyapp.application.icon.ConfigurationListener;
import com.calneno.astrid.emergencyapp.application.icon.IconService;
import com.calneno.astrid.emergencyapp.domain.ConfigurationElement;
import com.calneno.astrid.emergencyapp.domain.Icon;
import com.calneno.astrid.emergencyapp.domain.call.CallOption;
import com.calneno.astrid.emergencyapp.domain.call.CallOptionRepository;
import com.calneno.astrid.emergencyapp.domain.call.DefaultCallOption;
import com.calneno.astrid.emergencyapp.domain.chaticon.ChatIcon;
import com.calneno.astrid.emergencyapp.domain.chaticon.ChatIconRepository;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnCompleteOrOnError;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.calneno.astrid.emergencyapp.infrastructure.rest.configuration.ConfigurationAnswer;
import com.calneno.astrid.emergencyapp.infrastructure.rest.configuration.ConfigurationResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ConfigurationService {

    private static String TAG = ConfigurationService.class.getSimpleName();
    private static final int DELAY_IN_SECONDS = 1;
    private static final int MAX_DOWNLOAD_RETRIES = 2;

    private ConfigurationResource configurationResource;
    private ConfigurationParser configurationParser;
    private CallOptionRepository callOptionRepository;
    private ChatIconRepository chatIconRepository;
    private IconService iconService;
    private ConfigurationListener configurationListener;
    /**
     * Set in getConfiguration and cleared only when the merged downloads complete or fail. It is
     * volatile because the clearing callbacks run on the download threads, not on the caller's
     * thread.
     */
    private volatile boolean ongoingConfiguration = false;

    public ConfigurationService(ConfigurationResource configurationResource, ConfigurationParser configurationParser, CallOptionRepository callOptionRepository, ChatIconRepository chatIconRepository, IconService iconService) {
        this.configurationResource = configurationResource;
        this.configurationParser = configurationParser;
        this.callOptionRepository = callOptionRepository;
        this.chatIconRepository = chatIconRepository;
        this.iconService = iconService;
    }

    /**
     * synchronized keeps two simultaneous callers from both passing the flag check. A call made
     * while a download is running only logs and returns.
     */
    public synchronized void getConfiguration() {
        if (ongoingConfiguration) {
            Utilities.LogInfo(TAG, "recalling getConfigruation when there is an onngoing configuration");
            return;
        }
        Utilities.LogInfo(TAG, "Getting call options and chat icons");
        ongoingConfiguration = true;
        // mergeDelayError lets the chat icon download finish even when call options fail, and the
        // reverse, before the single error reaches onError.
        Observable.mergeDelayError(getCallOptions(), getChatIcons()).subscribe(new JustOnCompleteOrOnError<Icon>() {
            @Override
            public void onCompleted() {
                ongoingConfiguration = false;
            }

            @Override
            public void onError(Throwable e) {
                ongoingConfiguration = false;
            }
        });

    }

    private Observable<Icon> getCallOptions() {
        // Observable.create defers the REST call until subscription. cache makes that first run
        // shared, so the merge in getConfiguration gets the same items instead of issuing a second
        // request, and retries happen once for both subscribers.
        Observable<Icon> callOptionsObservable = Observable.create(new Observable.OnSubscribe<Icon>() {
            @Override
            public void call(Subscriber<? super Icon> subscriber) {
                configurationResource.getCallOptions()
                .map(toCallOptions())
                .flatMap(toImages())
                .subscribe(subscriber);
            }
        }).subscribeOn(Schedulers.computation())
        .retryWhen(new RetryWithDelay(MAX_DOWNLOAD_RETRIES, DELAY_IN_SECONDS))
        .cache();

        // Subscribing here triggers the cached download before the caller merges it, so the
        // listener is notified even if nothing else subscribes.
        notifyCallOptionsDownloaded(callOptionsObservable);

        return callOptionsObservable;
    }

    private void notifyCallOptionsDownloaded(Observable<Icon> iconDownLoaderObservable) {
        // observeOn moves the completion callback to the main thread. Only completion and errors
        // are handled; individual icons are ignored.
        iconDownLoaderObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new JustOnCompleteOrOnError<Icon>() {
            @Override
            public void onCompleted() {
                Utilities.LogInfo(TAG, "Call options downloaded");
                if(configurationListener != null) {
                    configurationListener.callOptionsUpdated();
                }
            }

            @Override
            public void onError(Throwable e) {
                Utilities.LogError(TAG, "Call options cannot be downloaded", e);
            }
        });
    }

    private Observable<Icon> getChatIcons() {
        Observable<Icon> chatIconsObservable = Observable.create(new Observable.OnSubscribe<Icon>() {
            @Override
            public void call(Subscriber<? super Icon> subscriber) {
                configurationResource.getChatIcons()
                .map(toChatIcons())
                .flatMap(toImages())
                .subscribe(subscriber);
            }
        }).subscribeOn(Schedulers.computation())
        .retryWhen(new RetryWithDelay(MAX_DOWNLOAD_RETRIES, DELAY_IN_SECONDS))
        .cache();

        // Follows the same pattern as for call options: this subscription starts the cached chat
        // icon download.
        notifyChatIconsDownloaded(chatIconsObservable);

        return chatIconsObservable;
    }

    private void notifyChatIconsDownloaded(Observable<Icon> iconDownLoaderObservable) {
        iconDownLoaderObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new JustOnCompleteOrOnError<Icon>() {
            @Override
            public void onCompleted() {
                Utilities.LogInfo(TAG, "Chat icons downloaded");
                if(configurationListener != null) {
                    configurationListener.chatIconsUpdated();
                }
            }

            @Override
            public void onError(Throwable e) {
                Utilities.LogError(TAG, "Chat icons cannot be downloaded", e);
            }
        });
    }

    private Func1<List<? extends ConfigurationElement>, Observable<Icon>> toImages() {
        return new Func1<List<? extends ConfigurationElement>, Observable<Icon>>() {
            @Override
            public Observable<Icon> call(List<? extends ConfigurationElement> configurationElements) {
                // Runs after the parsed list has been stored, so the repositories already hold the
                // new elements while their images are still being fetched.
                return iconService.getImages(configurationElements);
            }
        };
    }

    private Func1<ConfigurationAnswer, List<ChatIcon>> toChatIcons() {
        return new Func1<ConfigurationAnswer, List<ChatIcon>>() {
            @Override
            public List<ChatIcon> call(ConfigurationAnswer configurationAnswer) {
                Utilities.LogInfo(TAG, "debug_astrid next " + configurationAnswer.toString());
                // The raw List from parseConfiguration is assigned unchecked; its elements are
                // ChatIcon because that class is what is passed to Gson.
                List<ChatIcon> chatIcons = configurationParser.parseConfiguration(configurationAnswer.getConfiguration(), ChatIcon.class);
                chatIconRepository.putChatIcons(chatIcons);
                return chatIcons;
            }
        };
    }

    private Func1<ConfigurationAnswer, List<CallOption>> toCallOptions() {
        return new Func1<ConfigurationAnswer, List<CallOption>>() {
            @Override
            public List<CallOption> call(ConfigurationAnswer configurationAnswer) {
                List<CallOption> callOptions = configurationParser.parseConfiguration(configurationAnswer.getConfiguration(), CallOption.class);
                // updateCallOptions reports whether the stored set changed. callOptionsChanged
                // then fires on the download thread, unlike callOptionsUpdated, which fires on the
                // main thread.
                boolean updated = callOptionRepository.updateCallOptions(callOptions);
                if(updated && configurationListener != null) {
                    configurationListener.callOptionsChanged();
                }
                return callOptions;
            }
        };
    }

    /**
     * Falls back to the repository's defaults when nothing is stored, sorts by index, then drops
     * invalid options and the stalking option, which getStalkingCallOption serves separately.
     */
    public List<CallOption> getStoredCallOptions() {
        ArrayList<CallOption> stored = callOptionRepository.getCallOptions();
        if(stored.isEmpty()) {
            stored = callOptionRepository.getDefaultCallOptions();
        }
        Collections.sort(stored, new CallOptionComparator());
        removeInvalidServices(stored);
        removeStalkingService(stored);
        return stored;
    }

    public CallOption getStalkingCallOption() {
        ArrayList<CallOption> stored = callOptionRepository.getCallOptions();
        if(stored.isEmpty()) {
            stored = callOptionRepository.getDefaultCallOptions();
        }
        // Returns the first stalking option in stored, unsorted order. When there is none, the
        // built-in panic option is used.
        for (CallOption callOption : stored) {
            if(callOption.isStalkingService()) {
                return callOption;
            }
        }
        return DefaultCallOption.PanicCallOption();
    }

    private void removeInvalidServices(ArrayList<CallOption> stored) {
        List<CallOption> toRemove = new ArrayList<>();
        // Matches are collected first and removed afterwards, because removing from an ArrayList
        // while iterating over it with for-each throws ConcurrentModificationException.
        for (CallOption callOption : stored) {
            if (!callOption.isValid()) {
                toRemove.add(callOption);
            }
        }
        for (CallOption option : toRemove) {
            stored.remove(option);
        }
    }

    private void removeStalkingService(ArrayList<CallOption> stored) {
        List<CallOption> toRemove = new ArrayList<>();
        for (CallOption callOption : stored) {
            if (callOption.isStalkingService()) {
                toRemove.add(callOption);
            }
        }
        for (CallOption option : toRemove) {
            stored.remove(option);
        }
    }

    /**
     * The listener is read at the moment each callback fires, so a listener set while a download
     * is running still receives that download's completion. A null listener means notifications
     * are skipped.
     */
    public void setConfigurationListener(ConfigurationListener configurationListener) {
        this.configurationListener = configurationListener;
    }

    private class CallOptionComparator implements Comparator<CallOption> {

        @Override
        public int compare(CallOption callOption, CallOption t1) {
            // Sorts in ascending order of index: indexes 5, 1, 3 come out as 1, 3, 5.
            return Integer.valueOf(callOption.getIndex()).compareTo(t1.getIndex());
        }
    }
}
