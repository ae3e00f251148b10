/*
 * Drives a portal login client as a process-wide singleton. Public calls either store address and
 * credentials or queue work on one single-thread executor, so jobs run one at a time in submission
 * order, and manager() runs only on that thread. Each job gets a PortalManager from manager(),
 * which restores or discovers the portal scheme and rebuilds the manager when address, MAC or
 * scheme change. submit and report turn outcomes into errcodes for the callback, and hand the
 * session context to the SaveCallBack after success or failure. The cached session and onlineSince
 * are shared by all jobs and by the heartbeat listener.
 */
package com.seltevo.vkeeper;

import cn.com.seltevo.portal.PortalError;
import cn.com.seltevo.portal.PortalException;
import cn.com.seltevo.portal.client.Scheme;
import cn.com.seltevo.portal.client.SessionNotFoundException;
import cn.com.seltevo.portal.client.WebRedirection;
import cn.com.seltevo.portal.client.support.PortalManager;
import cn.com.seltevo.portal.client.support.SystemInformation;
import cn.com.seltevo.portal.client.support.UserCredentials;
import cn.com.seltevo.portal.pojo.Session;
import cn.com.seltevo.portal.pojo.VersionResponse;
import cn.com.seltevo.portal.util.OkHttpClientFactory;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The portal variant's client, on the portal library's PortalManager. It finds the portal from the
 * saved WebRedirection, else through the captive-portal detect address, and reports every result
 * from its worker thread to the given callback (errcode 0 = success).
 */
public class PortalAndroidClient {

    private final Logger logger = LoggerFactory.getLogger(PortalAndroidClient.class);

    /** The captive-portal detect address; the network redirects it to the portal page. */
    public static String DETECT_URL = "http://connectivitycheck.gstatic.com/generate_204";
    /** errcode of a portal that can't be reached or found (the probe's "server unreachable"). */
    public static final int NETWORK_ERROR = 1099;
    /** errcode of checkVersionUpdate when the version is current. */
    public static final int VERSION_CURRENT = 1130;
    /**
     * Name of both the response header and the meta tag that discover reads the portal URL from;
     * it is also filled into saved schemes that lack a header name.
     */
    static final String SCHEME_HEADER = "X-PWS-Scheme";

    public enum LoginResult {
        LOGIN_END, LOGOUT_END, FIND_END, IS_ONLINE_END, UPDATE_VERSION
    }

    public interface ResultCallBack {
        void call(LoginResult result, int errcode, String description);
    }

    public interface SaveCallBack {
        void setContext(String context);

        String getContext();

        void saveRedirection(WebRedirection redirection);

        WebRedirection getRedirection();
    }

    /**
     * One queued unit of work. Its return value becomes the callback's errcode, and a thrown
     * exception is turned into one by report.
     */
    private interface Job {
        int run() throws PortalException, IOException;
    }

    private static final PortalAndroidClient instance = new PortalAndroidClient();

    /**
     * One thread serializes all jobs, which lets managerKey and the manager rebuild do without
     * locking.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * True while an isOnline check is queued or running.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    private volatile String ip, mac, username, password;
    private volatile SaveCallBack saveCallBack;
    private volatile ResultCallBack stateCallBack;
    private volatile Session session;
    /**
     * Wall-clock millis at which the session began, derived in online(); only meaningful while
     * session is non-null.
     */
    private volatile long onlineSince;
    private volatile String newVersion, appDownUrl;
    private volatile WebRedirection redirection;
    private volatile PortalManager manager;
    /**
     * The inputs the current manager was built from, as a key; it is read and written only on the
     * worker thread.
     */
    private String managerKey;

    private PortalAndroidClient() {
    }

    public static PortalAndroidClient getInstance() {
        return instance;
    }

    public void init(String ip, String mac, String username, String password) {
        setIp(ip);
        setMac(mac);
        setcredentials(username, password);
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setcredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setSaveCallBack(SaveCallBack saveCallBack) {
        this.saveCallBack = saveCallBack;
    }

    public void setStateCallBack(ResultCallBack stateCallBack) {
        this.stateCallBack = stateCallBack;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getAppDownUrl() {
        return appDownUrl;
    }

    /** Seconds online of the current session, 0 when offline. */
    public long getLoginTime() {
        // Example: a session reporting getTime() 90 at time T sets onlineSince to T - 90000, so a
        // call 10 s later returns 100.
        return session == null ? 0 : (System.currentTimeMillis() - onlineSince) / 1000;
    }

    public void connect(final int timeout, ResultCallBack callBack) {
        submit(LoginResult.LOGIN_END, callBack, new Job() {
            public int run() throws PortalException, IOException {
                // The factory drops its cached client, so clients it builds from now on use this
                // timeout, for later calls too.
                OkHttpClientFactory.timeout(timeout);
                PortalManager m = manager();
                UserCredentials credentials = new UserCredentials();
                credentials.setUsername(username);
                credentials.setPassword(password);
                // redirectUrl reads redirection, which manager() on the line before has set. The
                // returned session becomes the cached one and fixes onlineSince.
                online(m.connect(credentials, redirectUrl()).getSession());
                return 0;
            }
        });
    }

    public void disconnect(ResultCallBack callBack) {
        submit(LoginResult.LOGOUT_END, callBack, new Job() {
            public int run() throws PortalException, IOException {
                PortalManager m = manager();
                // Without a cached session the portal is asked first; find throws when there is
                // none, and report maps that to an errcode.
                Session s = session != null ? session : find(m);
                m.disconnect(s.getId());
                // Cleared only after the portal accepted the logout; a failure leaves the session
                // cached.
                session = null;
                return 0;
            }
        });
    }

    /**
     * Starts a check of the session unless one is running; reports IS_ONLINE_END.
     */
    public boolean isOnline(final int timeout, ResultCallBack callBack) {
        // A false return means a check is already pending, and no callback will come for this
        // call.
        if (!checking.compareAndSet(false, true)) {
            return false;
        }
        submit(LoginResult.IS_ONLINE_END, callBack, new Job() {
            public int run() throws PortalException, IOException {
                try {
                    OkHttpClientFactory.timeout(timeout);
                    find(manager());
                    return 0;
                } finally {
                    checking.set(false);
                }
            }
        });
        return true;
    }

    /** Reports the portal's current state of the session to the state callback as FIND_END. */
    public void runStateCallBack() {
        // Uses the stored state callback; submit skips the report when none was set.
        submit(LoginResult.FIND_END, stateCallBack, new Job() {
            public int run() throws PortalException, IOException {
                find(manager());
                return 0;
            }
        });
    }

    public void checkVersionUpdate(ResultCallBack callBack) {
        submit(LoginResult.UPDATE_VERSION, callBack, new Job() {
            public int run() throws PortalException, IOException {
                VersionResponse v = manager().checkVersion(Config.os, Config.version);
                newVersion = v.getVersion();
                appDownUrl = v.getUrl();
                // This is the only non-zero success code among the jobs; submit gives it the
                // description "the version is current". The version and URL fields are stored in
                // both cases.
                return v.isUpToDate() ? VERSION_CURRENT : 0;
            }
        });
    }

    /**
     * Keeps the session alive with a heartbeat every interval seconds; a lost session (or none at
     * the start) goes to the state callback as FIND_END.
     */
    public void startBeat(String ip, String mac, String username, String password, final int interval) {
        // The address and credentials are stored before queuing, so jobs queued later use them
        // too.
        init(ip, mac, username, password);
        worker.execute(new Runnable() {
            public void run() {
                try {
                    PortalManager m = manager();
                    Session s = session != null ? session : find(m);
                    saveContext();
                    // PortalManager runs the heartbeat. The listener clears the cached session and
                    // reports FIND_END, on whatever thread the manager calls it from.
                    m.startHeartbeat(s.getId(), interval, new PortalManager.HeartbeatListener() {
                        public void sessionLost(PortalException e) {
                            session = null;
                            report(stateCallBack, LoginResult.FIND_END, e);
                        }
                    });
                } catch (Exception e) {
                    // Any failure here, including no session found, goes to the state callback,
                    // and no heartbeat is started.
                    report(stateCallBack, LoginResult.FIND_END, e);
                }
            }
        });
    }

    public void stopBeat() {
        worker.execute(new Runnable() {
            public void run() {
                // Queued behind pending work, so it runs after a startBeat submitted earlier; if
                // no manager was built yet there is nothing to stop.
                if (manager != null) {
                    manager.stopHeartbeat();
                }
            }
        });
    }

    private void submit(final LoginResult result, final ResultCallBack callBack, final Job job) {
        worker.execute(new Runnable() {
            public void run() {
                try {
                    int code = job.run();
                    // The context is saved after every successful job, so later lookups by find
                    // can use it.
                    saveContext();
                    if (callBack != null) {
                        callBack.call(result, code, code == 0 ? "ok" : "the version is current");
                    }
                } catch (Exception e) {
                    report(callBack, result, e);
                }
            }
        });
    }

    private void report(ResultCallBack callBack, LoginResult result, Exception e) {
        int code;
        String description;
        // The IO test comes first, so a PortalException caused by an IOException counts as an
        // unreachable portal and drops the saved portal.
        if (e instanceof IOException || e.getCause() instanceof IOException) {
            code = NETWORK_ERROR;
            description = "portal unreachable: " + (e.getCause() != null ? e.getCause() : e);
            forgetPortal();
        } else if (e instanceof PortalException) {
            PortalError err = ((PortalException) e).getPortalError();
            code = err.getValue();
            description = e.getMessage() != null ? e.getMessage() : err.getReason();
        } else {
            code = PortalError.UNKNOWN.getValue();
            description = String.valueOf(e);
        }
        logger.warn("{} failed: {} {}", result, code, description);
        // The context is saved on failure too, as long as a manager exists.
        saveContext();
        if (callBack != null) {
            callBack.call(result, code, description);
        }
    }

    /** Drops the portal that can't be reached, so that the next call detects it again. */
    private void forgetPortal() {
        redirection = null;
        if (saveCallBack != null) {
            saveCallBack.saveRedirection(null);
        }
    }

    /** The session at this device, found by the saved context or the address. */
    private Session find(PortalManager m) throws PortalException {
        // With no saved context, an empty string is sent to the portal.
        String context = saveCallBack == null ? null : saveCallBack.getContext();
        Session s = m.find(context == null ? "" : context).getSession();
        if (s == null) {
            // The cached session is cleared before throwing, so getLoginTime reports 0 after a
            // failed lookup.
            session = null;
            throw new SessionNotFoundException();
        }
        online(s);
        return s;
    }

    private void online(Session s) {
        session = s;
        onlineSince = System.currentTimeMillis() - s.getTime() * 1000;
    }

    private void saveContext() {
        // Skipped until a manager exists, since the context is read from the manager's connector.
        if (saveCallBack != null && manager != null) {
            saveCallBack.setContext(manager.getConfig().getConnector().getSessionContext());
        }
    }

    /** The manager for the current portal and address; rebuilt when either changes. */
    private PortalManager manager() throws IOException {
        // A saved redirection is used only when scheme, server and a positive port are all
        // present; otherwise the portal is discovered again.
        if (redirection == null && saveCallBack != null) {
            WebRedirection saved = saveCallBack.getRedirection();
            Scheme s = saved == null ? null : saved.getScheme();
            if (s != null && s.getScheme() != null && s.getServer() != null && s.getPort() > 0) {
                // A saved scheme without a header name gets SCHEME_HEADER as both header and meta,
                // the same as one built by discover.
                if (s.getHeader() == null) {
                    s.setHeader(SCHEME_HEADER);
                    s.setMeta(SCHEME_HEADER);
                }
                redirection = saved;
            }
        }
        if (redirection == null) {
            // An IOException from discover leaves redirection null, so the next call tries again.
            redirection = discover();
            if (saveCallBack != null) {
                saveCallBack.saveRedirection(redirection);
            }
        }
        String address = redirectParam("source-ip", ip);
        // Any change in address, MAC or the scheme's string form closes the old manager and builds
        // a new one; the same inputs reuse it.
        String key = address + "|" + mac + "|" + redirection.getScheme();
        if (manager == null || !key.equals(managerKey)) {
            if (manager != null) {
                manager.close();
            }
            SystemInformation info = new SystemInformation();
            info.setId(Config.id);
            info.setOs(Config.os);
            info.setVersion(Config.version);
            info.setSharedSecret(Config.sharedSecret);
            info.setIp(address);
            info.setMac(mac);
            manager = PortalManager.createBuilder().setSystemInformation(info).setRetry(1)
                    .setScheme(redirection.getScheme()).setUpdateTaskThreadSize(1).build();
            managerKey = key;
        }
        return manager;
    }

    /**
     * Requests the detect address, follows the network's redirect to the portal page and reads
     * the portal's scheme from its X-PWS-Scheme header or meta tag.
     */
    private WebRedirection discover() throws IOException {
        // This derived client always follows redirects, even when the factory is set not to,
        // because the portal is reached through the network's redirect of DETECT_URL. Timeouts
        // still come from the factory.
        OkHttpClient http = OkHttpClientFactory.getClient().newBuilder().followRedirects(true).build();
        try (Response r = http.newCall(new Request.Builder().url(DETECT_URL).build()).execute()) {
            // The header is preferred, and the body is read only when the header is missing.
            String value = r.header(SCHEME_HEADER);
            if (value == null && r.body() != null) {
                // The tag must have name before content, both in double quotes and separated by
                // whitespace.
                Matcher m = Pattern.compile("<meta\\s+name=\"" + SCHEME_HEADER + "\"\\s+content=\"([^\"]+)\"",
                        Pattern.CASE_INSENSITIVE).matcher(r.body().string());
                value = m.find() ? m.group(1) : null;
            }
            // A missing or unparseable value ends discovery with an IOException, which report maps
            // to NETWORK_ERROR.
            HttpUrl url = value == null ? null : HttpUrl.parse(value);
            if (url == null) {
                throw new IOException("no portal found at " + DETECT_URL);
            }
            Scheme scheme = new Scheme();
            scheme.setHeader(SCHEME_HEADER);
            scheme.setMeta(SCHEME_HEADER);
            scheme.setScheme(url.scheme());
            scheme.setHost(url.host());
            scheme.setServer(url.host());
            scheme.setPort(url.port());
            scheme.setUri(url.encodedPath());
            scheme.setVersion(url.queryParameter("version"));
            logger.info("portal found: {}", scheme);
            // r.request() is the last request after redirects, so the stored URL is the portal
            // page whose query parameters redirectParam reads.
            return new WebRedirection(scheme, r.request().url().toString());
        }
    }

    /** A query parameter of the portal page URL, or the fallback when there is none. */
    private String redirectParam(String name, String fallback) {
        HttpUrl url = redirection.getWebRedirectUrl() == null ? null : HttpUrl.parse(redirection.getWebRedirectUrl());
        String value = url == null ? null : url.queryParameter(name);
        // An empty parameter counts as absent, so it also falls back.
        return value == null || value.isEmpty() ? fallback : value;
    }

    private String redirectUrl() {
        // The portal page URL from discovery is used as is for login.
        if (redirection.getWebRedirectUrl() != null) {
            return redirection.getWebRedirectUrl();
        }
        Scheme s = redirection.getScheme();
        return HttpUrl.get(s.getScheme() + "://" + s.getServer() + ":" + s.getPort() + "/portal").newBuilder()
                .addQueryParameter("source-ip", ip).addQueryParameter("source-mac", mac)
                .addQueryParameter("nas-ip", s.getServer()).build().toString();
    }
}
