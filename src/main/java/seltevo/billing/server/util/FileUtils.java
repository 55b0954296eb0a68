/*
 * Loads a signed, RSA-encrypted licence file once, when the class initialises, and records a firm
 * identity and per-class module licence entries that later licence queries read. The constructor
 * decrypts each "lic" line with an embedded RSA key and feeds the plaintext into a DSA verifier,
 * stopping at the signature line, so the licence counts as valid only when the signature matches
 * everything read before it. A background thread started at the end of the constructor compares
 * database usage counts and loaded plugin classes against those licences and stores the first
 * error it finds in a shared field. normalize0 reports that stored error, while normalize1 checks
 * a single class directly against the loaded map.
 */
package seltevo.billing.server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import seltevo.billing.common.TimeUtils;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class FileUtils
{
    /**
     * Built in the static initializer from the global setup; most constructor failures are caught
     * and only clear the valid flag rather than failing class loading.
     */
    private static FileUtils instance;
    static {
    	instance = new FileUtils(Setup.getSetup());
    }
    
    public static FileUtils getFileUtils() {
    	return instance;
    }
    
    private DefaultServerSetup setup;
    /**
     * Starts true but is always overwritten in the constructor: set to the signature result,
     * forced false on any exception, then ANDed with the firm id and version checks.
     */
    private boolean valid = true;

    private String firmName;
    private String firmId;
    private String productVersion;

    private Random random = new Random();

    /**
     * The first licence line for each module id wins and later lines with the same id are skipped;
     * the id is recorded before the firm check, so a line for another firm still uses up that id.
     */
    private final Set<String> seenModuleIds = new HashSet<>();
    /**
     * Keyed by class name; lines with different module ids that name the same class add entries to
     * one shared set.
     */
    private final Map<String, ModuleLicenseSet> modules = new HashMap<>();
    private final LicenseRefresher refresher;

    public FileUtils(DefaultServerSetup setup)
    {
        this.setup = setup;

        RSAPrivateKey key = null;
        BufferedReader in = null;

        /* PKCS#8 DER encoded RSA private key as a hex string */
        String privateKeyHex = "<RSA_PRIVATE_KEY_HEX>";

        /* X.509 DER encoded DSA public key as a hex string */
        String publicKeyHex =
            "30 82 01 B7 30 82 01 2C 06 07 2A 86 48 CE 38 04 "+
            "01 30 82 01 1F 02 81 81 00 FD 7F 53 81 1D 75 12 "+
            "29 52 DF 4A 9C 2E EC E4 E7 F6 11 B7 52 3C EF 44 "+
            "00 C3 1E 3F 80 B6 51 26 69 45 5D 40 22 51 FB 59 "+
            "3D 8D 58 FA BF C5 F5 BA 30 F6 CB 9B 55 6C D7 81 "+
            "3B 80 1D 34 6F F2 66 60 B7 6B 99 50 A5 A4 9F 9F "+
            "E8 04 7B 10 22 C2 4F BB A9 D7 FE B7 C6 1B F8 3B "+
            "57 E7 C6 A8 A6 15 0F 04 FB 83 F6 D3 C5 1E C3 02 "+
            "35 54 13 5A 16 91 32 F6 75 F3 AE 2B 61 D7 2A EF "+
            "F2 22 03 19 9D D1 48 01 C7 02 15 00 97 60 50 8F "+
            "15 23 0B CC B2 92 B9 82 A2 EB 84 0B F0 58 1C F5 "+
            "02 81 81 00 F7 E1 A0 85 D6 9B 3D DE CB BC AB 5C "+
            "36 B8 57 B9 79 94 AF BB FA 3A EA 82 F9 57 4C 0B "+
            "3D 07 82 67 51 59 57 8E BA D4 59 4F E6 71 07 10 "+
            "81 80 B4 49 16 71 23 E8 4C 28 16 13 B7 CF 09 32 "+
            "8C C8 A6 E1 3C 16 7A 8B 54 7C 8D 28 E0 A3 AE 1E "+
            "2B B3 A6 75 91 6E A3 7F 0B FA 21 35 62 F1 FB 62 "+
            "7A 01 24 3B CC A4 F1 BE A8 51 90 89 A8 83 DF E1 "+
            "5A E5 9F 06 92 8B 66 5E 80 7B 55 25 64 01 4C 3B "+
            "FE CF 49 2A 03 81 84 00 02 81 80 72 BC B3 07 BF "+
            "E2 9B EA D7 C1 8F 4C E7 16 30 D9 10 D6 FC 96 EE "+
            "18 73 00 76 61 22 0A F5 23 67 C4 81 CD 21 37 C6 "+
            "34 33 F3 04 5F A3 A5 38 2D 3F 40 FE 7B 34 ED 94 "+
            "40 EB 39 5A 43 F1 39 C2 58 39 0F 2A 43 2F 07 13 "+
            "9B 2F 41 4B 9E F5 19 78 4A 18 61 0C 47 4B D5 9F "+
            "02 50 14 25 EE 29 B1 77 83 B7 3F DD 42 41 C8 6E "+
            "85 02 22 78 B8 9A 5B 15 FA 85 F3 36 08 FB 4C E2 "+
            "48 F4 C6 C0 DA E2 DD C6 B9 45 0F";

        try
        {

            // Picks one of two relative file paths depending on whether a classpath resource
            // exists; if the chosen file is missing, FileReader throws and the catch marks the
            // licence invalid.
            if (FileUtils.class.getResource(Utils.swapWords("d/ta/ail.crpporeitse")) != null)
            	in = new BufferedReader(new FileReader(new File(Utils.swapWords("adatl/cip.oreptreis"))));
            else
            	in = new BufferedReader(new FileReader(new File(Utils.swapWords("adatd/ta.arpporeitse"))));

            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Utils.hexStringToBytes(privateKeyHex));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            key = (RSAPrivateKey)kf.generatePrivate(keySpec);

            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Utils.hexStringToBytes(publicKeyHex));
            KeyFactory factory = KeyFactory.getInstance("DSA");
            PublicKey publicKey = factory.generatePublic(publicKeySpec);
            // Every decrypted line is fed to the verifier in file order, so the signature covers
            // the plaintexts concatenated in that order and reordering lines breaks verification.
            Signature sig = Signature.getInstance("SHA1withDSA");
            sig.initVerify(publicKey);

            String line;
            boolean sigValid = false;

            String licKey;
            String licValue;
            // чтение файла
            while ((line = in.readLine()) != null)
            {
                line.trim();
                int p = line.indexOf('=');
                // Skips lines with no '=' and lines whose key would be empty (p == 0).
                if(p <= 0) continue;

                licKey = line.substring(0, p);
                licValue = line.substring(p + 1);

                if(!licKey.startsWith("lic")) continue;

                // lic.key lines are neither decrypted nor added to the signed data.
                if(licKey.equals("lic.key"))
                {
                    continue;
                }

                if(licKey.equals("lic.sign"))
                {
                    // подпись
                    sigValid = sig.verify(Utils.hexStringToBytes(licValue));
                    // Lines after the signature are ignored; if no lic.sign line is reached,
                    // sigValid stays false and the licence is invalid.
                    break;
                }
                else
                {

                    // new BigInteger(byte[]) reads the bytes as two's complement, so a value whose
                    // first byte is 0x80 or above becomes negative, decrypt rejects it, and the
                    // whole licence becomes invalid.
                    BigInteger plain = decrypt(key, new BigInteger(Utils.hexStringToBytes(licValue)));
                    String text = new String(plain.toByteArray(), "Cp1251");
                    // Cp1251 is a single-byte charset, so text.length() equals the encoded byte
                    // count.
                    sig.update(text.getBytes("Cp1251"), 0, text.length());

                    if (licKey.equals(Utils.swapWords("il.ceknrle")))
                    {
                        // Firm line layout: two skipped tokens, then firm id, version and firm
                        // name; fewer tokens throw NoSuchElementException, which leaves the
                        // licence invalid.
                        StringTokenizer t = new StringTokenizer(text, "_");
                        t.nextToken();
                        t.nextToken();
                        firmId = t.nextToken();
                        productVersion = t.nextToken();
                        firmName = t.nextToken();
                    }
                    else if(text.startsWith(Utils.swapWords("gbibllnig")))
                    {
                        // Module line layout: prefix, "module", module id, firm id, class, limit,
                        // date.
                        StringTokenizer t = new StringTokenizer(text, "_");
                        // bgbilling
                        t.nextToken();
                        // module
                        if(t.nextToken().equals("module"))
                        {
                            // ИД модуля
                            final String id = t.nextToken();
                            // для идемпотентности.
                            if(seenModuleIds.contains(id))
                                continue;
                            seenModuleIds.add(id);
                            // ИД фирмы
                            String firmId = t.nextToken();

                            // The firm line must come before any module line, otherwise
                            // this.firmId is null, this throws, and the licence is invalid; module
                            // lines for other firms are dropped.
                            if(this.firmId.equals(firmId))
                            {
                                // класс
                                final String clazz = t.nextToken();
                                // Лимит
                                final String limitStr = t.nextToken();
                                // дата
                                final String datesStr = t.nextToken();

                                Calendar date = TimeUtils.parseCalendar(datesStr, "dd.MM.yyyy");

                                ModuleLicenseSet moduleLicenseSet = modules.get(clazz);
                                if (moduleLicenseSet==null)
                                {
                                    moduleLicenseSet = new ModuleLicenseSet();
                                    modules.put(clazz, moduleLicenseSet);
                                }

                                // A limit of 0 is later treated by checkModuleUsage as no limit.
                                moduleLicenseSet.add(new LicenseEntry(date, Utils.parseInt(limitStr, 0)));
                            }

                        }
                    }
                }
            }

            valid = sigValid;

        }
        catch(Exception e)
        {
            valid = false;
        }

        // Even with a good signature, the licence also needs a firm id and a version equal to one
        // fixed value.
        valid = valid && (firmId != null) &&
                    productVersion!=null && productVersion.equals(Utils.swapWords(".60"));

        // Created last, so the thread it starts sees modules and valid already filled in.
        refresher = new LicenseRefresher();
    }

    /**
     * Raw RSA decryption with the private exponent; CRT keys are rejected.
     */
    public static final BigInteger decrypt(RSAPrivateKey key, BigInteger text)
            throws Exception
    {
        // Raw RSA: the input must lie in 0..n-1 (a value equal to the modulus n is rejected), and
        // the result is text^d mod n with no padding removed.
        BigInteger modulus = key.getModulus();
        if (text.compareTo(BigInteger.ZERO) >= 0 && text.compareTo(
                modulus.subtract(BigInteger.ONE)) <= 0) {
            if (key instanceof RSAPrivateCrtKey) {
                throw new IllegalArgumentException(
                        "privateKey is RSAPrivateCrtKey");
            } else {
                return text.modPow(key.getPrivateExponent(), modulus);
            }
        } else {
            throw new IllegalArgumentException("representative out of range");
        }
    }

    public String getFirmTitle()
    {
        // Appends the firm id in parentheses after the name; a missing name or id appears as
        // "null".
        return firmName+" (\u0438\u0434\u0435\u043d\u0442. \u043d\u043e\u043c\u0435\u0440: "+firmId +")";
    }

    public String normalize0()
    {
        String errorMessage = null;
        // Every call counts as a request, which may mark a background refresh as due.
        refresher.registerRequest();

        if(!valid)
        {
            errorMessage = Utils.swapWords("\u0448\u043e\u0431\u0438\u0430\u043a\u0437 \u0433\u0430\u0443\u0440\u043a\u0437 \u0438\u043b\u043a\u0447\u044e\u0439\u0435");
        }
        else if(refresher.pendingError != null && random.nextInt(5) == 3)
        {
            // nextInt(5) returns 0 to 4 and only 3 matches, so a pending error is returned on
            // about one call in five; other calls get null.
            errorMessage = refresher.pendingError;
        }

        return errorMessage;
    }

    public String normalize1(String clazz)
    {
        String errorMessage = null;
        // Checks run in order: whole licence invalid, class not licensed, class licence expired;
        // null means the class may run.
        ModuleLicenseSet moduleLicenseSet = modules.get(clazz);

        if(!valid)
        {
            errorMessage = Utils.swapWords("rEor rilecsn eolda");
        }
        else if(moduleLicenseSet == null)
        {
            errorMessage = Utils.swapWords("oY uahnvt'l cineesf rom dolu e")+clazz;
        }
        else if(!moduleLicenseSet.isValid())
        {
            errorMessage = Utils.swapWords("iLecsn exeiper dof romudel ")+clazz;
        }

        return errorMessage;
    }

    /**
     * The same three checks as normalize1 with different messages; the refresher calls it for each
     * loaded plugin class.
     */
    private String getPluginError(String clazz)
    {
        String errorMessage = null;
        ModuleLicenseSet moduleLicenseSet = modules.get(clazz);

        if(!valid)
        {
            errorMessage = Utils.swapWords("\u0448\u041e\u0431\u0438\u0430\u043a\u0437 \u0433\u0430\u0443\u0440\u043a\u0437 \u0438\u043b\u043a\u0447\u044e\u0439\u0435");
        }
        else if(moduleLicenseSet == null)
        {
            errorMessage = Utils.swapWords("\u0435\u041d\u043d \u0439\u0430\u0435\u0434\u0430\u043d\u043b \u0446\u0438\u043d\u0435\u0438\u0437 \u044f\u043b\u0434 \u044f\u043b\u043f\u0433\u0430\u043d\u0438 \u0430")+clazz;
        }
        else if(!moduleLicenseSet.isValid())
        {
            errorMessage = Utils.swapWords("\u0441\u0418\u0435\u0442\u043b\u043a \u0430\u0438\u043b\u0435\u0446\u0437\u043d\u044f\u0438\u0434 \u044f\u043b\u043f \u0430\u043b\u0438\u0433\u0430\u043d ")+clazz;
        }

        return errorMessage;
    }

    /* Background thread that rechecks module licences against the database every 10 seconds when a refresh is requested */
    private class LicenseRefresher extends Thread
    {
        /**
         * Volatile because the refresher thread writes it and request threads read it in
         * normalize0.
         */
        private volatile String pendingError;
        /**
         * Starts true, so the thread's first pass runs a check straight away.
         */
        private final AtomicBoolean refreshNeeded = new AtomicBoolean(true);

        private final AtomicInteger requestCount = new AtomicInteger();
        /**
         * Starts at 0, so the first registerRequest measures elapsed time from the epoch, computes
         * 1/huge = 0 requests per second and requests a refresh at once, which resets the window.
         */
        private final AtomicLong windowStart = new AtomicLong();
        private final Map<String, Integer> moduleUsage = new HashMap<>();

        private LicenseRefresher()
        {
            start();
        }

        // requests a refresh when the request rate since the last refresh stays below the thresholds
        private void registerRequest()
        {
            requestCount.incrementAndGet();
            long currentTime = System.currentTimeMillis();
            // Example: 500 requests over 61 s gives 8 per second under integer division, which is
            // below 10 with more than 60 s elapsed, so a refresh is requested. 3000 requests over
            // 120 s gives 25 per second, which matches no branch yet. At a sustained rate of 100
            // per second or more, no refresh is ever requested.
            long timeSeconds = (currentTime - windowStart.get()) / 1000;
            if(timeSeconds > 0)
            {
                long requestPerSecond = requestCount.get() / timeSeconds;
                if      (requestPerSecond < 10 && timeSeconds > 60) refreshNeeded(currentTime);
                else if (requestPerSecond < 50 && timeSeconds > 300) refreshNeeded(currentTime);
                else if (requestPerSecond < 100 && timeSeconds > 900 ) refreshNeeded(currentTime);
            }
        }

        private void refreshNeeded(long currentTime)
        {
            // Resets the counters before raising the flag, so the next rate is measured from this
            // moment.
            requestCount.set(0);
            windowStart.set(currentTime);
            refreshNeeded.set(true);
        }

        @Override
        public void run()
        {
            while(true)
            {
                try
                {
                    // The flag is polled once per 10-second pass, so at most one check runs per
                    // pass however many requests arrive.
                    if(refreshNeeded.get())
                    {
                        String errorMessage = null;
                        // Uses a pooled slave connection, returned in the finally block.
                        Connection connection = setup.getDBSlaveConnectionFromPool();
                        try
                        {
                            // Must run before the module loop, because checkModuleUsage reads the
                            // counts this fills.
                            loadUsageCounts(connection);

                            PreparedStatement ps = connection.prepareStatement(Utils.swapWords("ESELTC* F OR Momudel"));
                            ResultSet rs = ps.executeQuery();
                            while(rs.next())
                            {
                                // Stops at the first failing module; the "name" column is the key
                                // looked up in modules.
                                errorMessage = checkModuleUsage(connection, rs.getString("name"));
                                if(errorMessage!=null) break;
                            }

                            ps.close();

                            // Plugin classes are checked only when every database module passed.
                            if(errorMessage==null)
                            {
                                for(String pluginClass:BGPluginManagerServer.getManager().getPluginsMap().keySet())
                                    if((errorMessage = getPluginError(pluginClass)) != null)
                                        break;
                            }
                        }
                        catch (Exception e)
                        {
                            // After an exception, errorMessage keeps whatever was set before it,
                            // often null, and that value still replaces pendingError below.
                            e.printStackTrace();
                        }
                        finally
                        {
                            ServerUtils.closeConnection(connection);
                        }

                        // Cleared even after a failed check, so the next check waits for
                        // registerRequest to raise the flag again.
                        refreshNeeded.set(false);

                        // Replaces the previous result; null clears an earlier error.
                        pendingError = errorMessage;

                    }

                    // An interrupt lands in the outer catch and the loop carries on.
                    Thread.sleep(10000);

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Reports a module that is unlicensed or expired, or one whose usage exceeds a non-zero
         * limit. Example: with a limit of 100, a usage of 101 fails and 100 passes; with a limit
         * of 0, usage never fails.
         */
        private String checkModuleUsage(Connection connection, String moduleId)
                throws SQLException
        {
            String errorMessage =null;
            ModuleLicenseSet moduleLicenseSet = modules.get(moduleId);

            if(moduleLicenseSet == null)
            {
                errorMessage = Utils.swapWords("\u044b\u0412\u043d  \u0435\u043c\u0438\u0435\u0435\u0435\u0442\u0430 \u0442\u043a\u0432\u0438\u043e\u043d \u0439\u0438\u043b\u0435\u0446\u0437\u043d\u0438\u0438\u0434 \u044f\u043b\u043c \u0434\u043e\u043b\u0443\u044f")+" "+moduleId;
            }
            else
            {
                Integer usageCount = moduleUsage.get(moduleId);
                // A module absent from the usage query counts as 0 uses.
                if(usageCount==null) usageCount=0;

                int licenseLimit = moduleLicenseSet.getLimit();

                if(!moduleLicenseSet.isValid())
                {
                    errorMessage =  Utils.swapWords("\u044b\u0412\u043d  \u0435\u043c\u0438\u0435\u0435\u0435\u0442\u0430 \u0442\u043a\u0432\u0438\u043e\u043d \u0439\u0438\u043b\u0435\u0446\u0437\u043d\u0438\u0438\u0434 \u044f\u043b\u043c \u0434\u043e\u043b\u0443\u044f")+" "+moduleId;
                }
                else if(licenseLimit !=0 && usageCount > licenseLimit) {
                    errorMessage = Utils.swapWords("\u043e\u043a\u0438\u043b\u0435\u0447\u0442\u0441\u043e\u0432\u0434 \u0433\u043e\u0432\u043e\u0440\u043e\u0432\u043e\u043b \u0446\u0438\u043d\u0435\u0438\u0437 \u0438\u0440\u043f\u0432\u0435\u0448\u044b\u043d\u0435 \u043e\u043b\u0434 \u044f\u043e\u043c\u0443\u0434\u044f\u043b ")+" "+moduleId;
                }
            }

            return errorMessage;
        }

        private void loadUsageCounts(Connection connection)
                throws SQLException
        {
            // Rebuilt on every refresh; only the refresher thread touches this plain HashMap,
            // through this method and checkModuleUsage.
            moduleUsage.clear();

            StringBuffer sb = new StringBuffer(100);

            // The query is assembled from four pieces joined by spaces; its first column is a
            // module key and its second a count.
            sb.append(Utils.swapWords("ESELTCm dolu.eanem ,OCNU(Tic)dF OR Moctnartcm_dolue")+" ");
            sb.append(Utils.swapWords("NIEN ROJNIm dolu eNOm dolu.edic=nortca_tomudelm.di")+" ");
            sb.append(Utils.swapWords("NIEN ROJNIc nortca tNOc nortca.tdic=nortca_tomudelc.di  NA Dc(nortca.tadet<1C=RUADET)( )NA Dc(nortca.tadet 2sin lu lroc nortca.tadet 2=>n wo)()")+" ");
            sb.append(Utils.swapWords("RGUO PYBm dolu.eanem"));

            PreparedStatement ps = connection.prepareStatement(sb.toString());
            ResultSet rs = ps.executeQuery();

            while(rs.next()) {
                // If a key appears twice, the later row's count replaces the earlier one.
                moduleUsage.put(rs.getString(1), rs.getInt(2));
            }

            ps.close();
        }
    }
}
