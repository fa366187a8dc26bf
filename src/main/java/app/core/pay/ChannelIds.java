/*
 * Keeps fixed sets of payment channel ids as static lookup tables, filled in static initializers
 * when the class loads. The string set behind isKnownChannel decides which channels the channel
 * list loader keeps. The public Integer sets and vipChannels group ids by how they are paid, and
 * like selectedChannel they are public and mutable, so any caller can change them.
 */
package app.core.pay;

import java.util.HashSet;

public final class ChannelIds {

    private static final HashSet<String> knownIds = new HashSet<String>();

    static {
        knownIds.add("0");

        knownIds.add("39");
        knownIds.add("54");
        knownIds.add("160");

        knownIds.add("161");
        knownIds.add("162");
        knownIds.add("163");

        knownIds.add("77");
        knownIds.add("79");
        knownIds.add("80");
        knownIds.add("149");

        knownIds.add("116");
        knownIds.add("117");
        knownIds.add("118");
        knownIds.add("76");
        knownIds.add("126");
        knownIds.add("136");

        knownIds.add("222");
    }

    /**
     * Lookup is by exact string, so "039" or " 39" is not known, and a null id gives false.
     */
    public static boolean isKnownChannel(String id) {
        return knownIds.contains(id);
    }

    public static int selectedChannel = -1;
    public static int[] vipChannels = {
            161,
            162,
            163
    };

    public static HashSet<Integer> pendingChannels = new HashSet<>();
    public static HashSet<Integer> serialChannels = new HashSet<>();
    public static HashSet<Integer> passwordChannels = new HashSet<>();

    static {
        pendingChannels.add(79);
        pendingChannels.add(80);
        pendingChannels.add(149);
        pendingChannels.add(116);
        pendingChannels.add(118);
        pendingChannels.add(117);

        // The three ids 161 to 163 appear here, in passwordChannels and in vipChannels; 160 and
        // 222 are in passwordChannels only.
        serialChannels.add(161);
        serialChannels.add(162);
        serialChannels.add(163);

        passwordChannels.add(161);
        passwordChannels.add(162);
        passwordChannels.add(163);
        passwordChannels.add(160);
        passwordChannels.add(222);
    }
}
