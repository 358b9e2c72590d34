/*
 * Runs HyperPerms end to end: each test starts a StandInServer, with LuckPerms unless told
 * otherwise, types lines into it as the console would, and compares what they printed with the
 * expected text. One buffer replaces System.out from before the server starts until after it
 * stops, so startup and shutdown logs are caught too. type runs its lines in order on the same
 * server, returns the trimmed output and empties the buffer, so each call sees only its own lines.
 * Some tests also read LuckPerms directly through user and keys to check the stored node keys.
 */
package dev.zenlenix.perms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Each test types console lines into the stand-in server, which loads HyperPerms by its plugin.yml. */
class HyperPermsTest {

    /**
     * Kept so that stop can put the real stdout back after each test.
     */
    private final PrintStream console = System.out;
    /**
     * Collects plug-in log lines and printed expression values alike; type empties it after each
     * read.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private StandInServer server;
    /**
     * What starting the server printed; only the enable test reads it.
     */
    private String started;

    @BeforeEach
    void start() throws Exception {
        started = start(true);
    }

    private String start(boolean withLuckPerms) throws Exception {
        // Set before the server is built so that its startup log lands in the buffer rather than
        // on the console.
        System.setOut(new PrintStream(printed, true));
        server = new StandInServer(withLuckPerms);
        // type with no lines only collects and clears what startup printed.
        return type();
    }

    @AfterEach
    void stop() throws Exception {
        // In the enable test this stops the second server, the one started without LuckPerms; the
        // test has already stopped the first.
        server.stop();
        // Restored last, so anything printed while stopping is still caught.
        System.setOut(console);
    }

    /** Types the lines, and gives back what they printed. */
    private String type(String... lines) {
        // The lines share one server, so each one sees the effects of the lines before it.
        for (String line : lines) server.run(line);
        // trim drops the final newline, so the values of several lines compare as one string
        // joined by newlines.
        String out = printed.toString().trim();
        // Without the reset, the next call would also return this call's output.
        printed.reset();
        return out;
    }

    /** An online player's user in LuckPerms. */
    private static User user(String player) {
        // The player must be online: getPlayerExact gives null otherwise, and the call then
        // throws.
        return LuckPermsProvider.get().getUserManager().getUser(Bukkit.getPlayerExact(player).getUniqueId());
    }

    /** The keys of a user's or a group's own nodes. */
    private static List<String> keys(PermissionHolder holder) {
        // Only the holder's own nodes; nodes it inherits from groups are not listed.
        return holder.getNodes().stream().map(Node::getKey).toList();
    }

    @Test
    void enablesWithLuckPermsAndUnregistersAtStop() throws Exception {
        // The log is passed as the failure message so that a mismatch shows what startup printed.
        assertTrue(started.contains("Scripts can now use 'group of'"), started);
        server.stop();
        // Once stopped, the plug-in's rules are gone, so no rule reads 'all groups'.
        assertTrue(type("all groups").contains("no rule understands 'all groups'"));

        // Without LuckPerms the plug-in must log a SEVERE line and disable itself, and 'Disabling'
        // must be the last line logged.
        String log = start(false);
        assertTrue(log.contains("[SEVERE] [HyperPerms] HyperPerms needs LuckPerms"), log);
        assertTrue(log.endsWith("Disabling"), log);
        assertTrue(type("all groups").contains("no rule understands"));
    }

    @Test
    void addsToGroupAndWarnsOfAnUnknownOne() {
        // VIP in capitals still reaches the group vip, and a 60-second membership counts among the
        // player's groups.
        type("join Alice", "create group vip", "add \"Alice\" to group VIP for 60");
        assertEquals("default, vip", type("groups of \"Alice\""));
        // console:5 is the fifth line typed since start: the four lines above, then this one.
        assertEquals("[WARNING] [HyperPerms] console:5 there is no LuckPerms group called 'nope'. "
                + "Make it with /lp creategroup nope", type("add \"Alice\" to group nope"));
    }

    @Test
    void removesFromGroup() {
        // Removal leaves only default, which every new user gets on joining.
        type("join Alice", "create group vip", "add \"Alice\" to group vip", "remove \"Alice\" from group vip");
        assertEquals("default", type("groups of \"Alice\""));
    }

    @Test
    void setGroupReplacesEveryGroupAndThePrimaryOne() {
        // set group drops staff as well, and makes vip the primary group, so both queries print
        // vip.
        type("join Alice", "create group vip", "create group staff", "add \"Alice\" to group staff",
                "set group of \"Alice\" to vip");
        assertEquals("vip\nvip", type("group of \"Alice\"", "groups of \"Alice\""));
    }

    @Test
    void readsGroupsAndAffixesOfAPlayer() {
        // Joining vip leaves default as the primary group, while prefix and suffix come from vip.
        type("join Alice", "create group vip", "add \"Alice\" to group vip",
                "set prefix of group vip to \"[VIP]\"", "set suffix of group vip to \"!\"");
        assertEquals("default\ndefault, vip\n[VIP]\n!", type("group of \"Alice\"", "groups of \"Alice\"",
                "prefix of \"Alice\"", "suffix of \"Alice\""));
    }

    @Test
    void createsAndDeletesGroups() {
        // Deleting vip leaves only default, and group exists answers false.
        assertEquals("default, vip\ntrue", type("create group vip", "all groups", "group exists vip"));
        assertEquals("false\ndefault", type("delete group vip", "group exists vip", "all groups"));
    }

    @Test
    void grantsAndRevokesGroupPermissions() {
        // Group permissions keep their case (Fly.Use), unlike player permissions, which the test
        // below expects in lower case.
        type("create group vip", "grant group vip permission Fly.Use", "grant group vip permission kick",
                "revoke permission kick from group vip");
        assertEquals("Fly.Use", type("permissions of group vip"));
    }

    @Test
    void setsWeightOfGroup() {
        assertEquals("<none>\n10", type("create group vip", "weight of group vip",
                "set weight of group vip to 9.6", "weight of group vip"));
    }

    @Test
    void setsAndClearsAffixesAboveEveryOtherPrefix() {
        type("join Alice", "create group vip", "add \"Alice\" to group vip",
                "set prefix of group vip to \"[VIP]\"", "set prefix of \"Alice\" to \"[A]\"");
        // never below 100, and above the group's prefix that the player inherits
        assertTrue(keys(LuckPermsProvider.get().getGroupManager().getGroup("vip")).contains("prefix.100.[VIP]"));
        assertTrue(keys(user("Alice")).contains("prefix.101.[A]"), keys(user("Alice")).toString());
        assertEquals("[A]", type("prefix of \"Alice\""));
        // Clearing the player's own prefix lets the group's [VIP] show through; clearing the
        // group's prefix then leaves none.
        assertEquals("[VIP]", type("clear prefix of \"Alice\"", "prefix of \"Alice\""));
        assertEquals("<none>", type("clear prefix of group vip", "prefix of \"Alice\""));
    }

    @Test
    void stepsAlongATrack() {
        // The track runs from vip up to staff.
        type("join Alice", "create group vip", "create group staff", "lp createtrack ranks vip staff");
        assertEquals("vip, staff", type("groups of track ranks"));
        // Alice holds no group of the track yet, so promote puts her on its first group, vip.
        type("promote \"Alice\" on track ranks");
        assertEquals("vip", type("rank of \"Alice\" on track ranks"));
        // the last group of the track that the player is in
        type("add \"Alice\" to group staff");
        // position prints the group's name here, the same as rank.
        assertEquals("staff\nstaff", type("rank of \"Alice\" on track ranks", "position of \"Alice\" on track ranks"));
        type("demote \"Alice\" on track ranks");
        // Demote moves Alice from staff down to vip, and she keeps default and the vip membership
        // she already had.
        assertEquals("default, vip", type("groups of \"Alice\""));
    }

    @Test
    void grantsAndRevokesPlayerPermissions() {
        // Fly is stored as fly, and only that grant carries an expiry.
        type("join Alice", "grant \"Alice\" permission Fly for 60", "grant \"Alice\" permission kick");
        assertEquals("fly, kick", type("permissions of \"Alice\""));
        assertTrue(user("Alice").getNodes().stream().anyMatch(node -> node.getKey().equals("fly") && node.hasExpiry()));
        // Revoking by the lower-case key removes it.
        assertEquals("kick", type("revoke permission fly from \"Alice\"", "permissions of \"Alice\""));
    }

    @Test
    void setsAndClearsMeta() {
        // The key Rank is read back as rank, so meta keys are lower-cased as well.
        assertEquals("5", type("join Alice", "set meta Rank of \"Alice\" to 5", "meta rank of \"Alice\""));
        assertEquals("<none>", type("clear meta rank of \"Alice\"", "meta rank of \"Alice\""));
        // Clearing leaves no meta node at all, not one with an empty value.
        assertTrue(keys(user("Alice")).stream().noneMatch(key -> key.startsWith("meta.")), keys(user("Alice")).toString());
    }

    @Test
    void groupChangeFiresOnceForAGroupAddedOrRemovedOnly() {
        type("join Alice", "create group vip", "create group staff");
        // The event's locals are the primary group, every group after the change, and the player.
        assertEquals("on group change: {group=default, groups=[default, vip], player=Alice}",
                type("add \"Alice\" to group vip"));
        // None of these fires the event: re-adding vip as timed keeps the set of groups the same,
        // and the others change no membership of Alice's.
        assertEquals("", type("add \"Alice\" to group vip for 60", "grant \"Alice\" permission fly",
                "set meta rank of \"Alice\" to gold", "lp group vip parent add staff"));
        assertEquals("on group change: {group=default, groups=[default], player=Alice}",
                type("remove \"Alice\" from group vip"));
    }

    @Test
    void parentGroupsCountForPlayersAndPermissions() {
        // admin inherits staff through the lp parent command.
        type("join Alice", "join Bob", "create group staff", "create group admin", "lp group admin parent add staff",
                "grant group staff permission kick", "add \"Alice\" to group admin", "add \"Bob\" to group staff");
        // Alice counts as a member of staff through admin's parent.
        assertEquals("Alice, Bob\nAlice", type("players in group staff", "players in group admin"));
        // Alice gets kick from staff by way of admin.
        assertEquals("kick", type("permissions of \"Alice\""));
    }

    @Test
    void timeLeftIsForTimedMembershipsAndAddingAgainReplacesIt() {
        type("join Alice", "create group vip", "add \"Alice\" to group vip");
        assertEquals("<none>", type("time left in group vip of \"Alice\""));
        // Adding again for 60 swaps the permanent membership for a timed one.
        assertEquals("60 seconds", type("add \"Alice\" to group vip for 60", "time left in group vip of \"Alice\""));
        // Exactly one group.vip node remains after the second add.
        assertEquals(1, keys(user("Alice")).stream().filter("group.vip"::equals).count());
    }

    @Test
    void reachesEveryAudience() {
        // After 'as Alice', the audience player means Alice; back at the console, all players
        // covers both online players.
        type("join Alice", "join Bob", "create group vip", "create group staff", "as Alice",
                "add player to group vip", "as console", "add all players to group staff");
        assertEquals("default, staff, vip\ndefault, staff", type("groups of \"Alice\"", "groups of \"Bob\""));
        // The removal made while Bob is offline still holds when he joins again.
        type("quit Bob", "remove \"Bob\" from group staff", "join Bob");
        assertEquals("default", type("groups of \"Bob\""));
        // Zed never joined, so LuckPerms has no user for him and the change is refused; the
        // warning carries no script position.
        assertEquals("[WARNING] [HyperPerms] Could not change the groups of Zed: LuckPerms does not know that player.",
                type("add \"Zed\" to group vip"));
    }

    @Test
    void badGroupNamesAndMissingTracksWarn() {
        // The name is lower-cased before it is checked, so the warning quotes 'bad name!'.
        assertEquals("[WARNING] [HyperPerms] console:1 'bad name!' cannot be the name of a group: "
                + "small letters, digits, '_', '-' and '.' only", type("create group \"Bad Name!\""));
        assertEquals("[WARNING] [HyperPerms] console:2 the group 'default' cannot be deleted",
                type("delete group default"));
        // Deleting a group that does not exist prints nothing and leaves the list as it was.
        assertEquals("default", type("delete group nope", "all groups"));
        // console:5 counts all five lines typed in this test, 'all groups' included.
        assertEquals("[WARNING] [HyperPerms] console:5 there is no LuckPerms track called 'nope'. "
                + "Make it with /lp createtrack nope", type("promote \"Alice\" on track nope"));
    }
}
