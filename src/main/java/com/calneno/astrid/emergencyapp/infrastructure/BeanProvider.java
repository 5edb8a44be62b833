/*
 * Acts as an app-wide service locator. init stores one static instance holding a Context, and each
 * accessor builds its object on first call and caches it in a field. Accessors obtain their
 * dependencies through other accessors, so the object graph is assembled on demand and callers may
 * request beans in any order. beanProvider() returns null until init has been called. Calling init
 * again starts a new provider with empty caches.
 */
package com.calneno.astrid.emergencyapp.infrastructure;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import androidx.core.app.ActivityCompat;

import be.calneno.android.eaf.xmpp.application.XMPPIsolateService;
import be.calneno.android.eaf.xmpp.domain.XMPPConfig;

import com.calneno.astrid.emergencyapp.application.ConfigurationParser;
import com.calneno.astrid.emergencyapp.application.ConfigurationService;
import com.calneno.astrid.emergencyapp.application.RegistrationService;
import com.calneno.astrid.emergencyapp.application.SoundService;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.application.call.CallService;
import com.calneno.astrid.emergencyapp.application.call.DialerService;
import com.calneno.astrid.emergencyapp.application.chat.ChatService;
import com.calneno.astrid.emergencyapp.application.icon.IconService;
import com.calneno.astrid.emergencyapp.application.location.LocationService;
import com.calneno.astrid.emergencyapp.application.location.NewLocationFilter;
import com.calneno.astrid.emergencyapp.application.notification.GcmService;
import com.calneno.astrid.emergencyapp.application.notification.NotificationService;
import com.calneno.astrid.emergencyapp.application.notification.UserUpdateService;
import com.calneno.astrid.emergencyapp.application.sms.SMSFormatter;
import com.calneno.astrid.emergencyapp.application.sms.SMSService;
import com.calneno.astrid.emergencyapp.domain.IconRepository;
import com.calneno.astrid.emergencyapp.domain.SessionRepository;
import com.calneno.astrid.emergencyapp.domain.UserRepository;
import com.calneno.astrid.emergencyapp.domain.call.CallOptionRepository;
import com.calneno.astrid.emergencyapp.domain.chaticon.ChatIconParser;
import com.calneno.astrid.emergencyapp.domain.chaticon.ChatIconRepository;
import com.calneno.astrid.emergencyapp.domain.location.LocationRepository;
import com.calneno.astrid.emergencyapp.domain.notification.GcmRepository;
import com.calneno.astrid.emergencyapp.infrastructure.FileUpload.MediaFileUpload;
import com.calneno.astrid.emergencyapp.infrastructure.PanicButton.PanicButtonService;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestInvoker;
import com.calneno.astrid.emergencyapp.infrastructure.rest.call.CreateRouteSetSessionResource;
import com.calneno.astrid.emergencyapp.infrastructure.rest.call.CreateSessionResource;
import com.calneno.astrid.emergencyapp.infrastructure.rest.call.SetSessionValuesResource;
import com.calneno.astrid.emergencyapp.infrastructure.rest.configuration.ConfigurationResource;
import com.calneno.astrid.emergencyapp.infrastructure.rest.icon.IconResource;
import com.calneno.astrid.emergencyapp.infrastructure.rest.registration.RegistrationResource;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPAstridConfig;
import com.calneno.astrid.emergencyapp.presentation.learning.InternetValidator;
import com.calneno.astrid.emergencyapp.presentation.learning.LocationValidator;
import com.calneno.astrid.emergencyapp.presentation.learning.PushValidator;
import com.calneno.astrid.emergencyapp.presentation.learning.Validator;
import com.calneno.astrid.emergencyapp.presentation.registration.ice.ICEValidator;
import com.calneno.astrid.emergencyapp.presentation.registration.part1.RegistrationPart1Validator;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

public class BeanProvider {

    /**
     * Null until init runs; every static lookup goes through this field.
     */
    private static BeanProvider instance;

    private UserRepository userRepository;
    private CountryService countryService;
    private LanguageService languageService;
    private UserService userService;
    private RegistrationPart1Validator registrationPart1Validator;
    private DialerService dialerService;
    private ICEValidator iceValidator;
    private GcmService gcmService;
    private GcmRepository gcmRepository;
    private FusedLocationProviderClient locationClient;
    private LocationRepository locationRepository;
    private RegistrationService registrationService;
    private RegistrationResource registrationResource;
    private RestInvoker restInvoker;
    private UserUpdateService userUpdateService;
    private ConfigurationResource configurationResource;
    private ConfigurationParser configurationParser;
    private ConfigurationService configurationService;
    private CallOptionRepository callOptionRepository;
    private ChatIconRepository chatIconRepository;
    private ChatIconParser chatIconParser;
    private AstridPhoneStateManager astridPhoneStateManager;
    private CallService callService;
    private CreateRouteSetSessionResource createRouteSetSessionResource;
    private CreateSessionResource createSessionResource;
    private SetSessionValuesResource setSessionValuesResource;
    private IconService iconService;
    private IconResource iconResource;
    private IconRepository iconRepository;
    private ChatService chatService;
    private MediaFileUpload mediaFileUpload;
    private XMPPIsolateService xmppIsolateService;
    private LocationService locationService;
    private NewLocationFilter newLocationFilter;
    private Validator internetValidator;
    /**
     * Context given to init and passed to most constructors below.
     */
    private Context context;
    private SoundPlayer soundPlayer;
    private Validator pushValidator;
    private Validator locationValidator;
    private SMSService smsService;
    private SMSFormatter smsFormatter;
    private SoundService soundService;
    private GenderService genderService;
    /**
     * A second chat path with its own chat service, XMPP service and session repository, each
     * built and cached separately from the first path's objects.
     */
    private ChatService chatServiceSim2;
    private XMPPIsolateService xmppIsolateServiceSim2;
    private SessionRepository sessionRepository;
    private SessionRepository sessionRepositorySim2;
    private NotificationService notificationService;
    private PanicButtonService panicButtonService;
    private ConnectivityService connectivityService;

    private BeanProvider(Context context) {
        this.context = context;
    }

    /**
     * Returns null before init, and callers such as the broadcast receiver dereference the result
     * directly.
     */
    public static BeanProvider beanProvider() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Each call replaces the instance with a fresh provider whose fields are all empty, so later
     * lookups build new objects while objects already handed out stay as they are.
     */
    public static BeanProvider init(Context context) {
        instance = new BeanProvider(context);
        return instance;
    }

    /**
     * Same pattern throughout: create on first call, then return the cached object on every later
     * call.
     */
    public UserRepository userRepository() {

        if (userRepository == null)
            userRepository = new UserRepository(context);

        return userRepository;
    }

    public CountryService countryService() {
        if (countryService == null)
            countryService = new CountryService(context);

        return countryService;
    }

    public LanguageService languageService() {
        if (languageService == null)
            languageService = new LanguageService(context);

        return languageService;
    }

    public GenderService genderService() {
        if (genderService == null)
            genderService = new GenderService(context);

        return genderService;
    }

    public DialerService dialerService() {
        if (dialerService == null)
            dialerService = new DialerService();

        return dialerService;
    }

    public RegistrationPart1Validator registrationPart1Validator() {
        if (registrationPart1Validator == null)
            registrationPart1Validator = new RegistrationPart1Validator(context);

        return registrationPart1Validator;
    }

    /**
     * Pulls its dependencies through userRepository() and languageService(), so they are created
     * here if nobody asked for them yet.
     */
    public UserService userService() {
        if (userService == null)
            userService = new UserService(userRepository(), languageService());

        return userService;
    }

    public ICEValidator iceValidator() {
        if (iceValidator == null)
            iceValidator = new ICEValidator(context);

        return iceValidator;
    }

    /**
     * Returns the GcmService and shares the same GcmRepository instance that gcmRepository() hands
     * out.
     */
    public GcmService gcmRegistrationService() {
        if (gcmService == null)
            gcmService = new GcmService(context, gcmRepository());

        return gcmService;
    }

    public GcmRepository gcmRepository() {
        if (gcmRepository == null)
            gcmRepository = new GcmRepository(context);

        return gcmRepository;
    }

    /**
     * The client is created only once fine-location permission is granted. Until then this returns
     * null, and each call checks the permission again. After the first success the cached client
     * is returned without rechecking.
     */
    public FusedLocationProviderClient locationClient() {
        if (locationClient == null && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationClient = LocationServices.getFusedLocationProviderClient(context);

        return locationClient;
    }

    /**
     * The parameter shadows the field, and only the first caller's context reaches the
     * constructor; arguments from later calls are ignored once the repository is cached.
     */
    public LocationRepository locationRepository(Context context) {
        if (locationRepository == null)
            locationRepository = new LocationRepository(context);

        return locationRepository;
    }

    /**
     * Building this cascades into the GCM service, registration resource, REST invoker, user
     * service and their own dependencies.
     */
    public RegistrationService registrationService() {
        if (registrationService == null)
            registrationService = new RegistrationService(gcmRegistrationService(), registrationResource(), userService());

        return registrationService;
    }

    public RegistrationResource registrationResource() {

        if (registrationResource == null)
            registrationResource = new RegistrationResource(restInvoker());

        return registrationResource;
    }

    /**
     * One invoker shared by the registration, configuration, route-session, session and
     * session-values resources.
     */
    public RestInvoker restInvoker() {
        if (restInvoker == null)
            restInvoker = new RestInvoker(context);

        return restInvoker;
    }

    /**
     * Passes the provider's stored context to notificationService(context), so that service uses
     * the stored context as well.
     */
    public UserUpdateService userUpdateService() {
        if (userUpdateService == null)
            userUpdateService = new UserUpdateService(context, userService(), notificationService(context));

        return userUpdateService;
    }

    public ConfigurationResource configurationResource() {
        if (configurationResource == null)
            configurationResource = new ConfigurationResource(restInvoker());

        return configurationResource;
    }

    public ConfigurationParser configurationParser() {
        if (configurationParser == null)
            configurationParser = new ConfigurationParser();

        return configurationParser;
    }

    /**
     * Combines configuration fetching, parsing and three repositories or services, each resolved
     * through its accessor.
     */
    public ConfigurationService configurationService() {
        if (configurationService == null)
            configurationService = new ConfigurationService(configurationResource(), configurationParser(), callOptionRepository(), chatIconRepository(), iconService());

        return configurationService;
    }

    public CallOptionRepository callOptionRepository() {
        if (callOptionRepository == null)
            callOptionRepository = new CallOptionRepository(context);

        return callOptionRepository;
    }

    public ChatIconRepository chatIconRepository() {
        if (chatIconRepository == null)
            chatIconRepository = new ChatIconRepository(context);

        return chatIconRepository;
    }

    /**
     * Nothing is built while context is null. If the constructor throws, the error is logged and
     * the field stays null, so this method can return null and the next call tries again.
     */
    public AstridPhoneStateManager ongoingCallMonitor() {
        if (astridPhoneStateManager == null && context != null) {
            try {
                astridPhoneStateManager = new AstridPhoneStateManager(context);
            } catch (Exception e) {
                Utilities.LogError("ongoingCallMonitor", e.toString());
            }
        }

        return astridPhoneStateManager;
    }

    /**
     * Requesting this builds most of the graph: location service, SMS, both chat services, sound
     * service, both session repositories and the call-state monitor, which may be null.
     */
    public CallService callService() {
        if (callService == null)
            callService = new CallService(createRouteSetSessionResource(), userService(), locationService(),
                    smsService(), chatService(), chatServiceSim2(), soundService(),
                    sessionRepository(), sessionRepositorySim2(),
                    ongoingCallMonitor());

        return callService;
    }

    public CreateRouteSetSessionResource createRouteSetSessionResource() {
        if (createRouteSetSessionResource == null)
            createRouteSetSessionResource = new CreateRouteSetSessionResource(restInvoker(), context);

        return createRouteSetSessionResource;
    }

    public CreateSessionResource createSessionResource() {
        if (createSessionResource == null)
            createSessionResource = new CreateSessionResource(restInvoker());

        return createSessionResource;
    }

    public SetSessionValuesResource setSessionValuesResource() {
        if (setSessionValuesResource == null)
            setSessionValuesResource = new SetSessionValuesResource(restInvoker(), context);

        return setSessionValuesResource;
    }

    public IconService iconService() {
        if (iconService == null)
            iconService = new IconService(context, iconResource(), iconRepository());

        return iconService;
    }

    /**
     * Private because only iconService() uses it.
     */
    private IconResource iconResource() {
        if (iconResource == null)
            iconResource = new IconResource(context);

        return iconResource;
    }

    private IconRepository iconRepository() {
        if (iconRepository == null)
            iconRepository = new IconRepository(context);

        return iconRepository;
    }

    /**
     * configuration() is evaluated once here, so the parser keeps the Configuration object current
     * at its creation.
     */
    public ChatIconParser chatIconParser() {
        if (chatIconParser == null)
            chatIconParser = new ChatIconParser(chatIconRepository(), configuration());

        return chatIconParser;
    }

    /**
     * Both chat services share one ChatIconParser but each gets its own XMPP service and session
     * repository.
     */
    public ChatService chatService() {
        if (chatService == null)
            chatService = new ChatService(xmppIsolateService(), chatIconParser(), sessionRepository());

        return chatService;
    }

    public ChatService chatServiceSim2() {
        if (chatServiceSim2 == null)
            chatServiceSim2 = new ChatService(xmppIsolateServiceSim2(), chatIconParser(), sessionRepositorySim2());

        return chatServiceSim2;
    }

    public MediaFileUpload mediaFileUpload() {
        if (mediaFileUpload == null)
            mediaFileUpload = new MediaFileUpload(context);

        return mediaFileUpload;
    }

    /**
     * The config is built entirely from XMPPAstridConfig constants.
     */
    public XMPPIsolateService xmppIsolateService() {
        if (xmppIsolateService == null) {
            XMPPConfig config = new XMPPConfig(XMPPAstridConfig.USE_HTTPS, XMPPAstridConfig.HOST,
                    XMPPAstridConfig.PORT, XMPPAstridConfig.FILE_PATH, XMPPAstridConfig.DOMAIN, XMPPAstridConfig.RESOURCE);
            xmppIsolateService = new XMPPIsolateService(config);
        }
        return xmppIsolateService;
    }

    /**
     * Uses a config identical to xmppIsolateService() but builds a separate XMPPIsolateService
     * instance for the second chat path.
     */
    public XMPPIsolateService xmppIsolateServiceSim2() {
        if (xmppIsolateServiceSim2 == null) {
            XMPPConfig config = new XMPPConfig(XMPPAstridConfig.USE_HTTPS, XMPPAstridConfig.HOST,
                    XMPPAstridConfig.PORT, XMPPAstridConfig.FILE_PATH, XMPPAstridConfig.DOMAIN, XMPPAstridConfig.RESOURCE);
            xmppIsolateServiceSim2 = new XMPPIsolateService(config);
        }
        return xmppIsolateServiceSim2;
    }

    /**
     * Receives both chat services and both session repositories, so it works with both chat paths.
     */
    public LocationService locationService() {
        if (locationService == null)
            locationService = new LocationService(context, chatService(), chatServiceSim2(), locationRepository(context), setSessionValuesResource(), newLocationFilter(), createSessionResource(), userService(), sessionRepository(), sessionRepositorySim2());

        return locationService;
    }

    public NewLocationFilter newLocationFilter() {

        if (newLocationFilter == null)
            newLocationFilter = new NewLocationFilter();

        return newLocationFilter;
    }

    /**
     * Not cached; each call reads the current configuration from the context's resources.
     */
    public Configuration configuration() {
        return context.getResources().getConfiguration();
    }

    public Validator pushValidator() {
        if (pushValidator == null)
            pushValidator = new PushValidator();

        return pushValidator;
    }

    public Validator locationValidator() {
        if (locationValidator == null)
            locationValidator = new LocationValidator(context);

        return locationValidator;
    }

    public Validator internetValidator() {
        if (internetValidator == null)
            internetValidator = new InternetValidator(context);

        return internetValidator;
    }

    public SoundPlayer soundPlayer() {
        if (soundPlayer == null)
            soundPlayer = new SoundPlayer(context);

        return soundPlayer;
    }

    public SoundService soundService() {
        if (soundService == null)
            soundService = new SoundService(chatService(), chatServiceSim2(), soundPlayer());

        return soundService;
    }

    /**
     * Like locationRepository, only the context from the first call is used; the only caller here
     * passes the stored context.
     */
    private NotificationService notificationService(Context context) {
        if (notificationService == null)
            notificationService = new NotificationService(context);

        return notificationService;
    }

    private SMSFormatter smsFormatter() {
        if (smsFormatter == null)
            smsFormatter = new SMSFormatter();

        return smsFormatter;
    }

    public SMSService smsService() {
        if (smsService == null)
            smsService = new SMSService(smsFormatter());

        return smsService;
    }

    /**
     * Plain constructor without context; sessionRepositorySim2() returns a different instance.
     */
    public SessionRepository sessionRepository() {
        if (sessionRepository == null)
            sessionRepository = new SessionRepository();

        return sessionRepository;
    }

    public SessionRepository sessionRepositorySim2() {
        if (sessionRepositorySim2 == null)
            sessionRepositorySim2 = new SessionRepository();

        return sessionRepositorySim2;
    }

    /**
     * Cached after the first call like the others.
     */
    public ConnectivityService connectivityService() {
        if (connectivityService == null)
            connectivityService = new ConnectivityService(context);
        return connectivityService;
    }
}
