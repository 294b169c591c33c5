package unnamed;

import java.util.Date;

/*
 * Chain of features held by a job, together with the heartbeat logic that
 * re-checks them against the license server.
 */
public class Feature
{
    public static final String versionId = " $Id: featdata.java,v 1.4 2002/06/12 00:21:30 builder Exp $ ";
    // link to other features, if any
    public Feature next;
    public String name;
    public String version;
    /**
     * A reservation with count 0 is stored as -1, and findFeature only matches positive counts, so
     * such an entry is never found or merged again.
     */
    public int count;
    /**
     * Compared with status.featureSettings.epoch in heartbeat; a mismatch queues a feature that is
     * not held.
     */
    public int epoch;
    public KeyData host;
    /**
     * Bit set of FLAG_QUEUED, FLAG_HELD and FLAG_ONCE.
     */
    public short flags;
    public short options;
    public License info;
    public String key;

    // flag set when the feature is waiting to be checked out again
    public static final short FLAG_QUEUED = 1;
    // flag set when the feature is held by the job
    public static final short FLAG_HELD = 2;
    // flag set when the feature is checked out without blocking
    public static final short FLAG_ONCE = 4;

    public final void hook()
    {
    }

    // for debugging
    private static void dumpFeatures(Feature head)
    {
        System.out.println("feat dump:");
        for (Feature current = head; current != null; current = current.next)
        {
            System.out.println(current.name + " " + current.version + " "
                    + current.count + " " + current.info.code);
        }
    }

    /*
     * Marks a feature as held by the job, adding it to the chain if needed.
     */
    public static void reserveFeature(LicenseStatus status, String name,
            String version, int count, KeyData host, License info)
    {
        // Stays 0 when findFeature found nothing, so the entry is then filled in as new.
        int matched = 0;
        Feature current = findFeature(status, name);

        if (current != null)
        {
            if (!(current.flags == FLAG_HELD))
            {
                // Any other bits are dropped here, leaving FLAG_HELD alone.
                current.flags = Feature.FLAG_HELD;
            }
            /* keep the highest count */
            if (current.count < count && count != 0)
            {
                current.count = count;
            }
            /* keep the later version */
            if (ByteArrayCodec.compareVersions(status, current.version, version) < 0)
            {
                current.version = version;
            }
            matched++;
        }

        if (matched == 0)
        {
            if (current == null)
            {
                // findFreeSlot appends a slot when none is free, so current is set from here on.
                current = findFreeSlot(status);
            }
            current.name = name;
            current.version = version;
            current.count = count;
            /* a count of zero is stored as -1 */
            if (count == 0)
            {
                current.count = -1;
            }
            current.flags = Feature.FLAG_HELD;
            current.host = host;
            current.info = info;
        }
    }

    /*
     * Releases a feature within the job.
     *
     * Returns the license code (or signature) when the feature was not held,
     * otherwise null.
     */
    public static String releaseFeature(LicenseStatus status, String name,
            String version)
    {
        Feature current = findFeature(status, name);
        String id = null;

        if (current != null)
        {
            // Clearing the name lets findFreeSlot reuse the slot; host, epoch and flags stay until
            // the slot is filled again.
            current.count = 0;
            /* a null name marks the slot as free */
            current.name = null;
            current.key = null;
            // Only features that were not held were counted in serverTimeout by registerFeature,
            // so only they are taken back off, never below 0.
            if ((current.flags & Feature.FLAG_HELD) == 0)
            {
                status.serverTimeout--;
                if (status.serverTimeout < 0)
                {
                    status.serverTimeout = 0;
                }
                // The code is preferred and the signature is used only when the code is null; this
                // must run before info is cleared below.
                id = current.info.code != null ? current.info.code : current.info.signature;
            }
            current.info = null;
        }
        return id;
    }

    /*
     * Called when a license could not be recovered; terminates the process.
     */
    private static void lostLicense(LicenseStatus status, String feature)
    {
        System.err.println("Lost license, cannot re-connect");
        System.exit(1);
    }

    /*
     * Returns the in-use feature with this name and a positive count, or null.
     */
    private static Feature findFeature(LicenseStatus status, String name)
    {
        Feature current;

        for (current = status.handler; current != null; current = current.next)
        {
            // name must not be null; freed slots have a null name and never match.
            if (name.equals(current.name) && current.count > 0)
            {
                return current;
            }
        }
        return null;
    }

    /*
     * Returns the first free slot in the chain, appending one if none is free.
     */
    private static Feature findFreeSlot(LicenseStatus status)
    {
        Feature lastFeature = null;
        Feature current;

        // Stops at the first slot whose name is null. On an empty chain lastFeature stays null and
        // the new slot becomes the head.
        for (current = status.handler; current != null && current.name != null; current = current.next)
        {
            lastFeature = current;
        }
        /* If we didn't find a free slot, append one. */
        if (current == null)
        {
            current = appendFeature(status, lastFeature);
        }
        return current;
    }

    /**
     * Registers a feature for the job, adding it to the chain if needed.
     */
    public static void registerFeature(LicenseStatus status, String name,
            String version, int count, KeyData host, License info,
            int provide, int nodelete)
    {
        boolean matched = false;
        Feature current = findFeature(status, name);

        // A found feature that is queued, or whose flags are exactly FLAG_ONCE, is not merged; it
        // falls through and the same slot is overwritten below, raising serverTimeout again.
        if (current != null && (current.flags & FLAG_QUEUED) == 0
                && !(current.flags == FLAG_ONCE))
        {
            // A nodelete of -35 marks the feature FLAG_ONCE, which retryFeatures turns into
            // checkout option 2.
            if (nodelete == -35)
            {
                current.flags = FLAG_ONCE;
            }
            else
            {
                // Keeps only the FLAG_HELD bit and clears the others.
                current.flags &= FLAG_HELD;
            }

            /* keep the highest count */
            if (current.count < count)
            {
                current.count = count;
            }

            /* keep the later version */
            if (ByteArrayCodec.compareVersions(status, current.version, version) < 0)
            {
                current.version = version;
            }
            matched = true;
        }

        if (!matched)
        {
            if (current == null)
            {
                current = findFreeSlot(status);
            }

            if (current == null)
            {
                return;
            }

            // Each newly registered feature counts once; the count is taken back when the feature
            // is queued or released while not held.
            status.serverTimeout++;
            current.name = name;
            current.version = version;
            current.count = count;

            if (nodelete == -35)
            {
                current.flags = FLAG_ONCE;
            }
            else
            {
                current.flags = 0;
            }
            current.host = host;
            /* remember the server epoch the feature was registered under */
            current.epoch = status.featureSettings.epoch;

            // provide is narrowed to a short and passed as the last argument of
            // Authenticator.authenticate on retry.
            current.options = (short)provide;
            current.info = info;
        }
    }

    /*
     * Returns true if any feature is not held.
     */
    private static boolean hasPendingFeatures(LicenseStatus status)
    {
        Feature current;
        for (current = status.handler; current != null; current = current.next)
        {
            if ((current.flags & Feature.FLAG_HELD) == 0)
            {
                return true;
            }
        }
        return false;
    }

    /*
     * Returns true if any feature is held.
     */
    private static boolean hasHeldFeatures(LicenseStatus status)
    {
        Feature current;
        for (current = status.handler; current != null; current = current.next)
        {
            if ((current.flags & Feature.FLAG_HELD) != 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a new feature after lastFeature, or makes it the head of the chain.
     */
    public static Feature appendFeature(LicenseStatus status, Feature lastFeature)
    {
        Feature feature = new Feature();
        if (lastFeature != null)
        {
            lastFeature.next = feature;
        }
        else
        {
            status.handler = feature;
        }
        return feature;
    }

    /*
     * Tries to check out again every queued or held feature.
     *
     * Returns the job's error code if any checkout failed, otherwise 0.
     */
    private static int retryFeatures(LicenseStatus status)
    {
        Feature current;
        int val = 0;

        for (current = status.handler; current != null; current = current.next)
        {
            // Free slots (null name) are skipped even if stale flags remain.
            if (current.name != null
                    && ((current.flags & FLAG_QUEUED) != 0 || (current.flags & FLAG_HELD) != 0))
            {
                int options = 0;
                if ((current.flags & FLAG_ONCE) != 0)
                {
                    options = 2;
                }
                // heartbeat raises clientPort before calling here, so this applies on the second
                // retry round, and only to features not held.
                if (status.clientPort == 2 && (current.flags & FLAG_HELD) == 0)
                {
                    current.info.code = "PORT_AT_HOST_PLUS   ";
                    current.info.kind = 100;
                }
                int rtn = Authenticator.authenticate(status, current.name, current.version,
                        current.count, options, current.host, current.options);
                // With option 0 any nonzero return fails. With option 2 only -4 or -35 count as
                // success, so any other return, 0 included, keeps the feature queued.
                if ((options == 0 && rtn != 0)
                        || (options == 2
                                && rtn != -4 && rtn != -35))
                {
                    /* not authorised: keep it queued */
                    val = status.errorCode;
                    current.flags |= FLAG_QUEUED;
                }
                else
                {
                    current.flags &= ~FLAG_QUEUED;
                }
            }
        }
        return val;
    }

    /*
     * Checks that the features of the job are still authorised, queuing and
     * retrying them when the server has been lost.
     */
    public static void heartbeat(LicenseStatus status)
    {
        int process = 0;
        Feature feat;

        // always taken
        if (process == 0)
        {
            // Seconds since the epoch, the same unit as status.counter.
            int now = (int)(new Date().getTime() / 1000);

            LicenseConstants.appendToPropertyFile("HEARTBEATDEBUG", "lc_heartbeat: job=" + status + " now="
                    + now + " last=" + status.counter + "\n");

            /* at most one heartbeat every 20 seconds */
            if (now - status.counter < 20)
            {
                LicenseConstants.appendToPropertyFile("HEARTBEATDEBUG",
                        "lc_heartbeat: job=" + status + " returning without sending a heartbeat" + "\n");
                return;
            }

            // The time is stored only when a heartbeat goes ahead, so calls inside the 20 seconds
            // do not push the next one back.
            status.counter = now;
        }

        // Bit 0x02 of lastByte marks queued features waiting for a reconnect; setting bit 0x01, or
        // serverFlags reaching 2, skips all of this.
        if (status.serverFlags < 2 && (status.lastByte & 0x01) == 0)
        {
            if ((status.lastByte & 0x02) == 0)
            {
                int rc1 = 0;
                // Without a table, rc1 stays 0 and the branch below depends only on pending
                // features.
                if (status.featureSettings.table != null && status.featureSettings.size > 0)
                {
                    rc1 = SocketProtocol.handshake(status);
                }

                if (rc1 == 0 && hasPendingFeatures(status))
                {
                    /* queue every feature that is not held and release the connection */
                    status.lastByte |= (byte)0x02;
                    feat = status.handler;

                    for (; feat != null; feat = feat.next)
                    {
                        if (feat.name != null && (feat.flags & FLAG_HELD) == 0)
                        {
                            feat.flags |= FLAG_QUEUED;
                            status.serverTimeout--;
                            if (status.serverTimeout < 0)
                            {
                                status.serverTimeout = 0;
                            }
                            // Called once per queued feature with 0, then once with 1 after the
                            // loop.
                            NetworkClient.releaseConnection(status, 0);
                        }
                    }
                    NetworkClient.releaseConnection(status, 1);
                }
                else
                {
                    /* queue features registered under an earlier server epoch */
                    feat = status.handler;
                    for (; feat != null; feat = feat.next)
                    {
                        if (feat.name != null && (feat.flags & FLAG_HELD) == 0
                                && feat.epoch != status.featureSettings.epoch)
                        {
                            // A feature is counted off serverTimeout only the first time it is
                            // queued.
                            if ((feat.flags & FLAG_QUEUED) == 0)
                            {
                                feat.flags |= FLAG_QUEUED;
                                status.serverTimeout--;
                                if (status.serverTimeout < 0)
                                {
                                    status.serverTimeout = 0;
                                }
                            }
                            status.lastByte |= (byte)0x02;
                        }
                    }
                }
            }

            if ((status.lastByte & 0x02) != 0 || hasHeldFeatures(status))
            {
                int rc2;
                int now = (int)(new Date().getTime() / 1000);
                if ((status.lastByte & 0x02) != 0)
                {
                    // These codes are what gets reported if no retry runs in this call.
                    rc2 = -15;
                }
                else
                {
                    rc2 = -9;
                }

                // A negative maxRetries means no limit; clientPort counts retry rounds since the
                // last success.
                if (status.checkoutOptions.maxRetries < 0
                        || status.clientPort < status.checkoutOptions.maxRetries)
                {
                    status.clientPort++;
                    status.connectionCount = now;
                    rc2 = retryFeatures(status);

                    if (rc2 == 0)
                    {
                        if ((status.lastByte & 0x02) != 0)
                        {
                            status.lastByte &= (byte)~0x02;
                            /*
                             * record the reconnect time in the first empty or
                             * out-of-order slot, or in the first slot otherwise
                             */
                            if (status.handles != null)
                            {
                                // The slot table holds at least 10 entries, more when shortValue
                                // is larger; handles must be at least that long.
                                int FNUM = 10;
                                long obsolete = 0;
                                int max = status.shortValue < FNUM ? FNUM : status.shortValue;
                                int i;
                                for (i = 0; i < max; i++)
                                {
                                    // A slot is taken if it is 0 or lower than the one before it.
                                    // E.g. {100, 200, 50} writes into slot 2; a full ascending
                                    // table falls back to slot 0.
                                    if (status.handles[i] == 0 || obsolete > status.handles[i])
                                    {
                                        status.handles[i] = now;
                                        break;
                                    }
                                    else
                                    {
                                        obsolete = status.handles[i];
                                    }
                                }
                                if (i == max)
                                {
                                    status.handles[0] = now;
                                }
                            }
                        }
                        // A successful round starts the retry count again.
                        status.clientPort = 0;
                    }
                }

                // With maxRetries 0 no retry ever runs and the first failure leads straight here
                // with rc2 -15 or -9.
                if (status.checkoutOptions.maxRetries > -1
                        && status.clientPort >= status.checkoutOptions.maxRetries && rc2 != 0)
                {
                    /* retries exhausted: drop every queued feature */
                    status.clientPort = 0;
                    status.lastByte &= (byte)~0x02;

                    feat = status.handler;
                    for (; feat != null; feat = feat.next)
                    {
                        if (feat.name != null && (feat.flags & FLAG_QUEUED) != 0)
                        {
                            feat.count = 0;
                            String feat_name = feat.name;
                            /* a null name marks the slot as free */
                            feat.name = null;
                            feat.key = null;

                            status.setErrorState(rc2, 23, 0);
                            // lostLicense exits the process, so only the first queued feature
                            // reaches this point.
                            lostLicense(status, feat_name);
                        }
                    }
                }
            }
        }
        // A nonzero serverFlags grows by one per call; from 2 upward the checks above are skipped.
        if (status.serverFlags != 0)
        {
            status.serverFlags++;
        }
    }

    /*
     * Runs a heartbeat and returns the current retry count.
     */
    public static int checkHeartbeat(LicenseStatus status)
    {
        heartbeat(status);
        // 0 after a successful retry or after retries ran out.
        return status.clientPort;
    }
}
