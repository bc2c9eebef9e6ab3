/*
 * Parses command-line flags, sets up store client security, builds a tenant manager and an access
 * checker, then starts the proxy through Proxy.initialize. Settings come either from a JSON file
 * named by -config or from individual flags, and a config file may not be combined with port
 * flags. The security property is set before the config file is read. An IllegalArgumentException
 * raised while building these objects ends the process with status -1 after printing usage.
 */
package oracle.nosql.proxy.http;

import oracle.nosql.proxy.sc.SCTenantManager;
import oracle.nosql.proxy.sc.TenantManager;
import oracle.nosql.proxy.security.AccessChecker;
import oracle.nosql.proxy.security.idcs.AccessCheckerImpl;
import oracle.nosql.proxy.security.idcs.IDCSConfig;
import oracle.nosql.util.SecurityUtils;

/**
 * Entry point for Proxy.  All command line flags are optional.
 */
public final class ProxyMain {

    /**
     * Print usage message.
     */
    private static void usage() {
        // main also accepts -idleReadTimeout, which this message does not list.
        System.err.println("Usage: ProxyMain " +
                           " <-config <configFile> | " +
                           " <-httpPort <port> " +
                           " [-httpsPort <httpsPort>]" +
                           " [-numRequestThreads <numThreads>]" +
                           " [-numAcceptThreads <numThreads>]" +
                           " [-monitorStatsEnabled <true|false>]" +
                           " [-idcsConfig <idcsPropFile>]" +
                           " [-storeSecurity <secFile>]");
    }

    /**
     * Local defaults match Config's, except monitorStatsEnabled, which starts true here and false
     * in Config.
     */
    public static void main(String[] argv) {
        int httpPort = 0;
        int httpsPort = 0;
        int numRequestThreads = 32;
        int numAcceptThreads = 3;
        int idleReadTimeout = 0;
        boolean monitorStatsEnabled = true;
        String storeSecurityFile =
            "/var/lib/andc/config/security/login.properties";
        String idcsConfig = null;
        String configFile = null;

        try {
            // Each value flag consumes the next argument via ++i; a flag given as the last
            // argument indexes past the array and is caught below as a usage error. An unknown
            // flag prints usage and returns without starting anything.
            for (int i = 0; i < argv.length; i++) {
                if ("-httpPort".equals(argv[i])) {
                    httpPort = Integer.parseInt(argv[++i]);
                } else if ("-httpsPort".equals(argv[i])) {
                    httpsPort = Integer.parseInt(argv[++i]);
                } else if ("-numRequestThreads".equals(argv[i])) {
                    numRequestThreads = Integer.parseInt(argv[++i]);
                } else if ("-numAcceptThreads".equals(argv[i])) {
                    numAcceptThreads = Integer.parseInt(argv[++i]);
                } else if ("-idleReadTimeout".equals(argv[i])) {
                    idleReadTimeout = Integer.parseInt(argv[++i]);
                } else if ("-monitorStatsEnabled".equals(argv[i])) {
                    monitorStatsEnabled = Boolean.parseBoolean(argv[++i]);
                } else if ("-storeSecurity".equals(argv[i])) {
                    storeSecurityFile = argv[++i];
                } else if ("-idcsConfig".equals(argv[i])) {
                    idcsConfig = argv[++i];
                } else if ("-config".equals(argv[i])) {
                    configFile = argv[++i];
                } else {
                    usage();
                    return;
                }

            }
        } catch (IndexOutOfBoundsException e) {
            usage();
            return;
        }

        // Port flags would be ignored when a file is used, so mixing them is refused; other value
        // flags such as -numRequestThreads are not checked here and simply have no effect with
        // -config.
        if (configFile != null && (httpPort != 0 || httpsPort != 0)) {
            System.err.println("-config flag is only allowed with the " +
                               "-storeSecurity flag");
            usage();
            return;
        }

        // Always true, since the default path is non-null and -storeSecurity only assigns a
        // command-line argument; the property is set before Config reads the kvstore section and
        // before the proxy starts.
        if (storeSecurityFile != null) {
            SecurityUtils.ensureClientSecurity(storeSecurityFile);
            System.setProperty("oracle.kv.security", storeSecurityFile);
        }

        try {
            Config config = null;
            if (configFile != null) {
                config = new Config(configFile);
            }

            TenantManager tm = null;
            if (config == null) {
                // Without a config file the tenant manager uses its own timeout defaults; with
                // one, the file's values are multiplied by 1000, so scRequestConnectTimeout 5 is
                // passed as 5000 and an unset value passes 0.
                tm = new SCTenantManager("V0");
            } else {
                tm = new SCTenantManager("V0",
                                         config.getScRequestConnectTimeout()*1000,
                                         config.getScRequestReadTimeout()*1000);
            }

            AccessChecker ac;
            // The literal "insecure" selects the insecure access checker; otherwise a default
            // IDCSConfig is used unless a properties file was named.
            if ("insecure".equals(idcsConfig)) {
                ac = AccessCheckerImpl.insecureAccessChecker();
            } else {
                IDCSConfig cf = new IDCSConfig();
                if (idcsConfig != null) {
                    cf = IDCSConfig.getIDCSConfig(idcsConfig);
                }
                ac = AccessCheckerImpl.createAccessChecker(cf);
            }

            // The file path passes the whole Config with two null trailing arguments, while the
            // flag path hands over the individual values.
            if (config != null) {
                Proxy.initialize(config, tm, ac, null, null);
            } else {
                Proxy.initialize(httpPort, httpsPort, numRequestThreads,
                             numAcceptThreads, idleReadTimeout,
                             monitorStatsEnabled, tm, ac);
            }
        } catch (IllegalArgumentException iae) {
            // Errors from reading the config or initializing the proxy print their message and
            // usage, then exit with -1 rather than returning normally.
            System.err.println(iae.getMessage());
            usage();
            System.exit(-1);
        }
    }
}
