/*
 * Lets scripts read and change LuckPerms data: a player's groups, track position, prefix, suffix,
 * meta and permissions, plus whole groups and their weights and permissions. onEnable first gets
 * LuckPerms, then registers this object as the script syntax handler, then subscribes to node
 * changes so that script listeners for "group change" fire on the server thread. Reads look only
 * at loaded users of online players and return null or an empty list when nothing is found. Writes
 * go through modify, which applies one change to a named or current player, to every online player
 * for "*", or to an offline name looked up asynchronously.
 */
package dev.zenlenix.perms;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.DurationValue;
import dev.zenlenix.runtime.ExecutionContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.event.node.NodeMutateEvent;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.track.Track;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * HyperPerms — groups and permissions for ZenleNix, running on LuckPerms.
 *
 * <p>It lets ZenleNix read and change a player's groups, and says so plainly
 * if LuckPerms is not there.</p>
 */
public final class HyperPermsPlugin extends JavaPlugin implements PermsSyntax.Groups {

    /**
     * Set once in onEnable; every other method assumes it is non-null, which holds because
     * enabling stops before registration when the lookup fails.
     */
    private LuckPerms luckPerms;
    /**
     * Stays false when enabling stops early, so onDisable only unregisters what register actually
     * added.
     */
    private boolean registered;

    @Override
    public void onEnable() {
        // LuckPermsProvider.get throws IllegalStateException when LuckPerms has not loaded, and a
        // LinkageError means its classes are absent; returning after disabling keeps the later
        // steps from running with a null field.
        try {
            luckPerms = LuckPermsProvider.get();
        } catch (IllegalStateException | LinkageError e) {
            getLogger().severe("HyperPerms needs LuckPerms, which is not running. "
                    + "Install LuckPerms and restart.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        // A LinkageError here means the host API lacks something PermsSyntax needs, so the plugin
        // disables itself rather than half-register.
        try {
            PermsSyntax.register(this);
            registered = true;
        } catch (LinkageError e) {
            getLogger().severe("HyperPerms needs ZenleNix 1.5.9 or newer. "
                    + "Update ZenleNix and restart.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        // Only user changes that alter the sorted set of direct group names pass; a new permission
        // or meta node, or re-adding a group already held, fires nothing. runTask moves
        // groupChanged onto the server's main thread.
        luckPerms.getEventBus().subscribe(this, NodeMutateEvent.class, e -> {
            if (!e.isUser()
                    || groupsOf(e.getDataBefore()).equals(groupsOf(e.getDataAfter()))) return;
            User user = (User) e.getTarget();
            Bukkit.getScheduler().runTask(this, () -> groupChanged(user));
        });
        getLogger().info("Scripts can now use 'group of', 'add ... to group', "
                + "'remove ... from group', 'set group of' and 'on group change'.");
    }

    @Override
    public void onDisable() {
        if (registered) ZenleNixAPI.unregister(PermsSyntax.ADDON);
    }

    /** The names of a user's own groups, read off their nodes. */
    private static TreeSet<String> groupsOf(Collection<Node> nodes) {
        // The sorted set drops repeats, so two inheritance nodes for "vip", for example one timed
        // and one permanent, give a single "vip"; nodes of any other type are skipped.
        TreeSet<String> groups = new TreeSet<>();
        for (Node node : nodes) {
            if (node instanceof InheritanceNode g) groups.add(g.getGroupName());
        }
        return groups;
    }

    /** Fired once to hosted listeners after a group changes. */
    private void groupChanged(User user) {
        // The player falls back to the UUID text when LuckPerms has no username; "groups" lists
        // only direct groups, sorted, not ones inherited through parent groups.
        Map<String, Object> locals = new HashMap<>();
        String name = user.getUsername();
        locals.put("player", name != null ? name : user.getUniqueId().toString());
        locals.put("group", user.getPrimaryGroup());
        locals.put("groups", new ArrayList<String>(groupsOf(user.getNodes())));
        ZenleNixAPI.fire("group change", "", locals);
    }

    /**
     * A null target means the running script's own player, if it is a Player; any other target is
     * matched by exact name among online players only, so offline names give null.
     */
    private static Player online(ExecutionContext ctx, Object target) {
        if (target == null) {
            return ctx.player instanceof Player p ? p : null;
        }
        return Bukkit.getPlayerExact(String.valueOf(target));
    }

    @Override
    public Object read(ExecutionContext ctx, Object target, String what) {
        // "*" reads as nobody, since one value cannot stand for every player; getUser returns only
        // users LuckPerms has loaded.
        Player player = "*".equals(target) ? null : online(ctx, target);
        User user = player == null ? null : luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) return null;

        // Any `what` other than "group", "groups" or "prefix" falls through to the suffix.
        return switch (what) {
            case "group" -> user.getPrimaryGroup();
            case "groups" -> new ArrayList<Object>(groupsOf(user.getNodes()));
            case "prefix" -> user.getCachedData().getMetaData().getPrefix();
            default -> user.getCachedData().getMetaData().getSuffix();
        };
    }

    /** Change a player or every online player, and save. */
    private void modify(ExecutionContext ctx, Object target, Consumer<User> change) {
        // Each online player gets its own modifyUser call, which loads the user, applies the
        // change and saves it.
        if ("*".equals(target)) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                luckPerms.getUserManager().modifyUser(player.getUniqueId(), change);
            }
            return;
        }
        Player player = online(ctx, target);
        if (player != null) {
            luckPerms.getUserManager().modifyUser(player.getUniqueId(), change);
            return;
        }
        // not online — ask LuckPerms who the name belongs to
        if (target == null) return;
        String name = String.valueOf(target);
        // The lookup completes later, so the change and any warning happen after this method has
        // returned.
        luckPerms.getUserManager().lookupUniqueId(name).thenAccept(id -> {
            if (id == null) {
                getLogger().warning("Could not change the groups of " + name
                        + ": LuckPerms does not know that player.");
                return;
            }
            luckPerms.getUserManager().modifyUser(id, change);
        });
    }

    private boolean known(ExecutionContext ctx, String group) {
        if (luckPerms.getGroupManager().getGroup(group) != null) return true;
        getLogger().warning(ctx.script + ":" + ctx.line + " there is no LuckPerms group called '"
                + group + "'. Make it with /lp creategroup " + group);
        return false;
    }

    /**
     * Removes every inheritance node for the group whatever its case, expiry or context.
     */
    private static void leave(User user, String group) {
        user.data().clear(NodeType.INHERITANCE.predicate(
                node -> node.getGroupName().equalsIgnoreCase(group)));
    }

    @Override
    public void add(ExecutionContext ctx, Object target, String group, long seconds) {
        if (!known(ctx, group)) return;
        modify(ctx, target, user -> {
            leave(user, group); // a player is in a group once, not twice
            InheritanceNode.Builder node = InheritanceNode.builder(group);
            // Zero or negative seconds make the membership permanent; 3600 makes it expire an hour
            // after it is added.
            if (seconds > 0) node.expiry(Duration.ofSeconds(seconds));
            user.data().add(node.build());
        });
    }

    /** The LuckPerms track with this name, or null if there is none. */
    private Track track(ExecutionContext ctx, String name) {
        Track track = luckPerms.getTrackManager().getTrack(name);
        // A null context silences the warning; position and trackGroups pass null.
        if (track == null && ctx != null) {
            getLogger().warning(ctx.script + ":" + ctx.line + " there is no LuckPerms track called '"
                    + name + "'. Make it with /lp createtrack " + name);
        }
        return track;
    }

    @Override
    public void step(ExecutionContext ctx, Object target, String name, boolean up) {
        Track track = track(ctx, name);
        if (track == null) return;
        // The empty context set promotes or demotes in the global context rather than a server- or
        // world-specific one.
        ImmutableContextSet everywhere = ImmutableContextSet.empty();
        modify(ctx, target, user -> {
            if (up) track.promote(user, everywhere);
            else track.demote(user, everywhere);
        });
    }

    @Override
    public Object position(ExecutionContext ctx, Object target, String name) {
        Track track = track(null, name);
        Player player = "*".equals(target) ? null : online(ctx, target);
        User user = player == null || track == null ? null
                : luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) return null;
        // the last group on the track that the player is in
        Collection<String> theirs = groupsOf(user.getNodes());
        String found = null;
        for (String group : track.getGroups()) {
            for (String each : theirs) {
                if (each.equalsIgnoreCase(group)) found = group;
            }
        }
        return found;
    }

    @Override
    public List<Object> trackGroups(String name) {
        Track track = track(null, name);
        // An unknown track gives an empty list rather than null.
        return track == null ? new ArrayList<>() : new ArrayList<>(track.getGroups());
    }

    @Override
    public void remove(ExecutionContext ctx, Object target, String group) {
        modify(ctx, target, user -> leave(user, group));
    }

    @Override
    public void permission(ExecutionContext ctx, Object target, String node, long seconds, boolean grant) {
        modify(ctx, target, user -> {
            // one node per permission, whatever it was set to before
            user.data().clear(existing -> existing.getKey().equalsIgnoreCase(node)
                    && !(existing instanceof InheritanceNode));
            if (grant) {
                PermissionNode.Builder made = PermissionNode.builder(node);
                if (seconds > 0) made.expiry(Duration.ofSeconds(seconds));
                user.data().add(made.build());
            }
        });
    }

    @Override
    public List<Object> allGroups() {
        // Only groups LuckPerms has loaded are listed, sorted by name.
        TreeSet<String> names = new TreeSet<>();
        for (Group group : luckPerms.getGroupManager().getLoadedGroups()) names.add(group.getName());
        return new ArrayList<>(names);
    }

    @Override
    public List<Object> playersIn(String group) {
        List<Object> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            User user = luckPerms.getUserManager().getUser(player.getUniqueId());
            if (user == null) continue;
            // getInheritedGroups also yields groups reached through parent groups, unlike
            // groupsOf; the break keeps a player from being listed twice.
            for (Group member : user.getInheritedGroups(user.getQueryOptions())) {
                if (member.getName().equalsIgnoreCase(group)) {
                    names.add(player.getName());
                    break;
                }
            }
        }
        return names;
    }

    @Override
    public void group(ExecutionContext ctx, String name, boolean create) {
        // Accepts 1 to 36 characters of lowercase letters, digits, '_', '.' and '-'; null fails
        // too.
        if (name == null || !name.matches("[a-z0-9_.-]{1,36}")) {
            getLogger().warning(ctx.script + ":" + ctx.line + " '" + name
                    + "' cannot be the name of a group: small letters, digits, '_', '-' and '.' only");
            return;
        }
        if (create) {
            // The returned future is not waited on, so the group may not exist yet when the next
            // script line runs.
            luckPerms.getGroupManager().createAndLoadGroup(name);
            return;
        }
        Group found = luckPerms.getGroupManager().getGroup(name);
        // Deleting a group that does not exist is silently ignored; "default" is refused only
        // after it is found.
        if (found == null) return;
        if (name.equals("default")) {
            getLogger().warning(ctx.script + ":" + ctx.line
                    + " the group 'default' cannot be deleted");
            return;
        }
        luckPerms.getGroupManager().deleteGroup(found);
    }

    /** Set or clear a prefix or a suffix on anything LuckPerms holds data for. */
    private static void affix(PermissionHolder holder, String what, String text) {
        // Any `what` other than "prefix" is treated as a suffix; a null text only clears.
        boolean prefix = what.equals("prefix");
        holder.data().clear(prefix ? NodeType.PREFIX::matches : NodeType.SUFFIX::matches);
        if (text == null) return;
        SortedMap<Integer, String> given = prefix
                ? holder.getCachedData().getMetaData().getPrefixes()
                : holder.getCachedData().getMetaData().getSuffixes();
        // The new priority is at least 100 and one above the highest priority in the cached
        // metadata, which can include inherited ones; priorities 50 and 120 give 121.
        int first = 100;
        for (Integer priority : given.keySet()) first = Math.max(first, priority + 1);
        holder.data().add(prefix
                ? PrefixNode.builder(text, first).build()
                : SuffixNode.builder(text, first).build());
    }

    @Override
    public void affix(ExecutionContext ctx, Object target, boolean ofGroup, String what, String text) {
        if (ofGroup) {
            // The target is taken as a group name; modifyGroup loads the group, applies the edit
            // and saves it.
            String group = String.valueOf(target);
            if (!known(ctx, group)) return;
            luckPerms.getGroupManager().modifyGroup(group, g -> affix(g, what, text));
        } else {
            modify(ctx, target, user -> affix(user, what, text));
        }
    }

    @Override
    public Object ofGroup(ExecutionContext ctx, String group, String what, Object value) {
        Group found = luckPerms.getGroupManager().getGroup(group);
        // "exists" and "permissions" also work for a missing group, giving false or an empty list;
        // every other action needs the group to exist.
        if (what.equals("exists")) return found != null;
        if (what.equals("permissions")) {
            TreeSet<String> held = new TreeSet<>();
            if (found != null) {
                for (Map.Entry<String, Boolean> each :
                        found.getCachedData().getPermissionData().getPermissionMap().entrySet()) {
                    // Only permissions set to true are listed, sorted; the cached map also holds
                    // ones the group inherits.
                    if (Boolean.TRUE.equals(each.getValue())) held.add(each.getKey());
                }
            }
            return new ArrayList<Object>(held);
        }
        if (!known(ctx, group)) return null;
        luckPerms.getGroupManager().modifyGroup(group, g -> {
            switch (what) {
                // The old weight nodes are cleared so only one remains; value must be a Number,
                // and Math.round turns 2.5 into 3.
                case "weight" -> {
                    g.data().clear(NodeType.WEIGHT::matches);
                    g.data().add(
                            WeightNode.builder((int) Math.round(((Number) value).doubleValue())).build());
                }
                case "grant" -> g.data().add(
                        PermissionNode.builder(String.valueOf(value)).build());
                // Any action other than "weight" or "grant" removes a permission node built the
                // same way, with no expiry or context.
                default -> g.data().remove(
                        PermissionNode.builder(String.valueOf(value)).build());
            }
        });
        return null;
    }

    @Override
    public List<Object> permissions(ExecutionContext ctx, Object target) {
        // Same lookup as read, so "*" or an offline name gives an empty list.
        Player player = "*".equals(target) ? null : online(ctx, target);
        User user = player == null ? null : luckPerms.getUserManager().getUser(player.getUniqueId());
        TreeSet<String> held = new TreeSet<>();
        if (user != null) {
            for (Map.Entry<String, Boolean> each :
                    user.getCachedData().getPermissionData().getPermissionMap().entrySet()) {
                if (Boolean.TRUE.equals(each.getValue())) held.add(each.getKey());
            }
        }
        return new ArrayList<Object>(held);
    }

    @Override
    public Object weight(String group) {
        Group found = luckPerms.getGroupManager().getGroup(group);
        // The weight comes back as a Double so scripts get a number; a missing group or one with
        // no weight gives null.
        return found == null || found.getWeight().isEmpty() ? null
                : Double.valueOf(found.getWeight().getAsInt());
    }

    @Override
    public Object meta(ExecutionContext ctx, Object target, String key) {
        Player player = "*".equals(target) ? null : online(ctx, target);
        User user = player == null ? null : luckPerms.getUserManager().getUser(player.getUniqueId());
        return user == null ? null : user.getCachedData().getMetaData().getMetaValue(key);
    }

    @Override
    public Object timeLeft(ExecutionContext ctx, Object target, String group) {
        Player player = "*".equals(target) ? null : online(ctx, target);
        User user = player == null ? null : luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) return null;
        // -1 marks that no timed membership was found; with timed nodes of 10 minutes and 2 hours
        // left, the result is 2 hours in milliseconds.
        long longest = -1;
        for (InheritanceNode node : user.getNodes(NodeType.INHERITANCE)) {
            if (!node.getGroupName().equalsIgnoreCase(group)) continue;
            if (!node.hasExpiry() || node.hasExpired()) continue; // permanent is not 'an amount of time left'
            Duration left = node.getExpiryDuration();
            if (left != null) longest = Math.max(longest, left.toMillis());
        }
        return longest < 0 ? null : new DurationValue(longest);
    }

    @Override
    public void setMeta(ExecutionContext ctx, Object target, String key, String value) {
        modify(ctx, target, user -> {
            // Keeps one value per key, matched case-insensitively; a null value only removes.
            user.data().clear(NodeType.META.predicate(m -> m.getMetaKey().equalsIgnoreCase(key)));
            if (value != null) user.data().add(MetaNode.builder(key, value).build());
        });
    }

    @Override
    public void set(ExecutionContext ctx, Object target, String group) {
        if (!known(ctx, group)) return;
        modify(ctx, target, user -> {
            // Clearing before adding drops every current membership, timed ones too, so the player
            // ends with a single permanent group that is also made primary.
            user.data().clear(NodeType.INHERITANCE::matches); // only its own inheritance, not every permission
            user.data().add(InheritanceNode.builder(group).build());
            user.setPrimaryGroup(group);
        });
    }
}
