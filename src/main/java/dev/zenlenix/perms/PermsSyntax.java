package dev.zenlenix.perms;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The HyperPerms syntax package - groups, permissions, metadata and tracks.
 * The group model is reached through {@link Groups}.
 *
 * <pre>
 * // groups
 * add <audience> to group <expr> [for <duration>]
 * remove <audience> from group <expr>
 * set group of <audience> to <expr>
 * create|delete group <expr>
 * grant group <expr> permission <expr>
 * revoke permission <expr> from group <expr>
 * set weight of group <expr> to <expr>
 * set|clear prefix|suffix of (group <expr>|<audience>) [to <expr>]
 * promote|demote <audience> on track <expr>
 * rank|position of <audience> on track <expr>
 * groups of track <expr>
 * group|groups|prefix|suffix of <audience>
 *
 * // permissions and meta
 * grant <audience> permission <expr> [for <duration>]
 * revoke permission <expr> from <audience>
 * set meta <expr> of <audience> to <expr>
 * clear meta <expr> of <audience>
 *
 * // events
 * group change
 *
 * // reads
 * all groups | players in group <expr> | weight of group <expr> | group exists <expr>
 * time left in group <expr> of <audience> | meta <expr> of <audience>
 * permissions of (group <expr>|<audience>)
 * </pre>
 */
final class PermsSyntax {

    /**
     * This is the owner name passed with every registration below.
     */
    static final String ADDON = "HyperPerms";

    /** HyperPerms' group-model operations. */
    interface Groups {
        /**
         * property is one of group, groups, prefix or suffix.
         */
        Object read(ExecutionContext ctx, Object audience, String property);
        /**
         * durationSeconds is 0 when no for clause was given, otherwise at least 1.
         */
        void add(ExecutionContext ctx, Object audience, String group, long durationSeconds);
        void remove(ExecutionContext ctx, Object audience, String group);
        void set(ExecutionContext ctx, Object audience, String group);
        /**
         * The duration is 0 for a grant with no for clause, and always 0 for a revoke.
         */
        void permission(ExecutionContext ctx, Object audience, String node, long durationSeconds, boolean grant);
        List<Object> allGroups();
        List<Object> playersIn(String group);
        /**
         * The group name is already trimmed and lower-cased, as for every group argument.
         */
        Object weight(String group);
        /**
         * The key has already been trimmed and lower-cased.
         */
        Object meta(ExecutionContext ctx, Object audience, String key);
        /**
         * A null value means the key is cleared.
         */
        void setMeta(ExecutionContext ctx, Object audience, String key, String value);

        /** Remaining time of an audience in a group; {@code null} when unsupported. */
        default Object timeLeft(ExecutionContext ctx, Object audience, String group) { return null; }

        // Optional track-step capability; a no-op when unsupported.
        default void step(ExecutionContext ctx, Object audience, String track, boolean promote) {}
        // Optional track-query capability; null position / empty list when unsupported.
        default Object position(ExecutionContext ctx, Object audience, String track) { return null; }
        /**
         * Each call returns a new, empty, mutable list.
         */
        default List<Object> trackGroups(String track) { return new ArrayList<>(); }
        // Optional group lifecycle; a no-op when unsupported.
        default void group(ExecutionContext ctx, String name, boolean create) {}
        /**
         * Set or clear the prefix/suffix of a player or group. When {@code to} is null the
         * {@code what} (prefix/suffix) is cleared instead of set.
         */
        default void affix(ExecutionContext ctx, Object audience, boolean ofGroup, String what, String to) {}
        /** A group operation (grant/revoke/weight/exists/permissions). */
        default Object ofGroup(ExecutionContext ctx, String group, String property, Object value) { return null; }
        /** The permission nodes of an audience; empty when unsupported. */
        default List<Object> permissions(ExecutionContext ctx, Object audience) { return new ArrayList<>(); }
    }

    /**
     * This is a holder for static registration only; it is never instantiated.
     */
    private PermsSyntax() {}

    /** Wires the HyperPerms vocabulary onto the registry. */
    static void register(Groups groups) {
        // The event is registered only by its name; nothing in this class fires it.
        ZenleNixAPI.registerEvent(ADDON, new String[]{"group change"});

        // group permissions, group weight, group lifecycle, prefix/suffix.
        ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
            @Override
            public boolean matches(Reader line) {
                // Only the word after the last "from" tells a group revoke from a revoke on an
                // audience. Any line starting with grant, or with revoke permission, also
                // satisfies the audience grant/revoke rule further down, which is broader than
                // this one.
                return line.peekWord("grant") && line.peekWordAt(1, "group")
                        || line.peekWord("revoke") && line.peekWordAt(1, "permission") && "group".equals(line.wordAfterLast("from"))
                        || line.peekWord("set") && line.peekWordAt(1, "weight") && line.peekWordAt(2, "of") && line.peekWordAt(3, "group")
                        || (line.peekWord("create") || line.peekWord("delete")) && line.peekWordAt(1, "group")
                        // prefix/suffix, except "... of team".
                        || (line.peekWord("set") || line.peekWord("clear"))
                            && (line.peekWordAt(1, "prefix") || line.peekWordAt(1, "suffix"))
                            && line.peekWordAt(2, "of") && !line.peekWordAt(3, "team");
            }

            @Override
            public Node.Statement parse(Reader line) {
                if (line.matchWord("grant")) {                          // grant group <expr> permission <expr>
                    line.expectWord("group");
                    Node.Expression g = line.value();
                    line.expectWord("permission");
                    Node.Expression p = line.value();
                    // Only the group name is folded to lower case; the permission node is trimmed
                    // but keeps its case.
                    return c -> groups.ofGroup(c, groupName(g.eval(c)), "grant", String.valueOf(p.eval(c)).trim());
                }
                if (line.matchWord("revoke")) {                         // revoke permission <expr> from group <expr>
                    line.expectWord("permission");
                    Node.Expression p = line.value();
                    line.expectWord("from");
                    line.expectWord("group");
                    Node.Expression g = line.value();
                    return c -> groups.ofGroup(c, groupName(g.eval(c)), "revoke", String.valueOf(p.eval(c)).trim());
                }
                // set weight of group <expr> to <expr>
                if (line.peekWord("set") && line.peekWordAt(1, "weight")) {
                    line.expectWord("set");
                    line.expectWord("weight");
                    line.expectWord("of");
                    line.expectWord("group");
                    Node.Expression g = line.value();
                    line.expectWord("to");
                    Node.Expression w = line.value();
                    // The weight is sent as a number, not as text.
                    return c -> groups.ofGroup(c, groupName(g.eval(c)), "weight", Values.toNumber(w.eval(c)));
                }
                // create|delete group <expr>
                if (line.peekWord("create") || line.peekWord("delete")) {
                    // matches() guarantees create or delete, so anything that isn't create must be
                    // delete.
                    boolean create = line.matchWord("create");
                    if (!create) line.expectWord("delete");
                    line.expectWord("group");
                    Node.Expression g = line.value();
                    return c -> groups.group(c, groupName(g.eval(c)), create);
                }
                // set|clear prefix|suffix of (group <expr>|<audience>) [to <expr>]
                boolean set = line.matchWord("set");
                if (!set) line.expectWord("clear");
                // matches() guarantees prefix or suffix, so a line that is not prefix must carry
                // the suffix word.
                String what = line.matchWord("prefix") ? "prefix" : "suffix";
                if (what.equals("suffix")) line.expectWord("suffix");
                line.expectWord("of");
                boolean ofGroup = line.matchWord("group");
                Node.Expression who = ofGroup ? line.value() : line.audience();
                Node.Expression text = null;
                if (set) {
                    line.expectWord("to");
                    text = line.value();
                }
                // This is an effectively final copy of text, which is reassigned above and so
                // can't be captured by the lambda. A null value here makes affix clear instead of
                // set.
                Node.Expression to = text;
                // A group target is normalised to a name, but an audience target is passed as its
                // evaluated object.
                return c -> groups.affix(c, ofGroup ? groupName(who.eval(c)) : who.eval(c), ofGroup,
                        what, to == null ? null : String.valueOf(to.eval(c)));
            }
        });

        // group existence / permission nodes of a group or an audience.
        ZenleNixAPI.registerExpression(ADDON, new ZenleNixAPI.ExpressionRule() {
            // "group exists" and "group of" share their first word; the second word keeps this
            // rule apart from the group-of read.
            @Override
            public boolean matches(Reader line) {
                return line.peekWord("permissions") && line.peekWordAt(1, "of")
                        || line.peekWord("group") && line.peekWordAt(1, "exists");
            }

            @Override
            public Node.Expression parse(Reader line) {
                // A read query passes a null value, whereas grant, revoke and weight pass the
                // operand.
                if (line.matchWord("group")) {                          // group exists <expr>
                    line.expectWord("exists");
                    Node.Expression g = line.value();
                    return c -> groups.ofGroup(c, groupName(g.eval(c)), "exists", null);
                }
                line.expectWord("permissions");                         // permissions of (<audience> | group <expr>)
                line.expectWord("of");
                if (line.matchWord("group")) {
                    Node.Expression g = line.value();
                    return c -> groups.ofGroup(c, groupName(g.eval(c)), "permissions", null);
                }
                Node.Expression who = line.audience();
                return c -> groups.permissions(c, who.eval(c));
            }
        });

        // track mutations.
        ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
            @Override
            public boolean matches(Reader line) {
                // The audience between the verb and "on" has no fixed length. The test therefore
                // looks at the word after the last "on", not at a fixed position.
                return (line.peekWord("promote") || line.peekWord("demote"))
                        && "track".equals(line.wordAfterLast("on"));
            }

            @Override
            public Node.Statement parse(Reader line) {
                boolean promote = line.matchWord("promote");
                if (!promote) line.expectWord("demote");
                Node.Expression who = line.audience();
                line.expectWord("on");
                line.expectWord("track");
                Node.Expression t = line.value();
                return c -> groups.step(c, who.eval(c), groupName(t.eval(c)), promote);
            }
        });

        // track-scoped rank/position and whole-track group listing.
        ZenleNixAPI.registerExpression(ADDON, new ZenleNixAPI.ExpressionRule() {
            @Override
            public boolean matches(Reader line) {
                // Rank and position use the word after the last "on", since the audience length
                // varies. Listing a track's groups needs a fixed word order.
                return (line.peekWord("rank") || line.peekWord("position"))
                        && line.peekWordAt(1, "of") && "track".equals(line.wordAfterLast("on"))
                        || line.peekWord("groups") && line.peekWordAt(1, "of") && line.peekWordAt(2, "track");
            }

            @Override
            public Node.Expression parse(Reader line) {
                if (line.matchWord("groups")) {
                    line.expectWord("of");
                    line.expectWord("track");
                    Node.Expression t = line.value();
                    // The track name is normalised the same way as group names.
                    return c -> groups.trackGroups(groupName(t.eval(c)));
                }
                // rank and position are the same query; both read the position on the track.
                if (!line.matchWord("rank")) line.expectWord("position");
                line.expectWord("of");
                Node.Expression who = line.audience();
                line.expectWord("on");
                line.expectWord("track");
                Node.Expression t = line.value();
                return c -> groups.position(c, who.eval(c), groupName(t.eval(c)));
            }
        });

        // group / groups / prefix / suffix of <audience>.
        for (String word : new String[]{"group", "groups", "prefix", "suffix"}) {
            ZenleNixAPI.registerExpression(ADDON, new ZenleNixAPI.ExpressionRule() {
                @Override
                public boolean matches(Reader line) {
                    // " of team" / " of track" are left to other rules.
                    return line.peekWord(word) && line.peekWordAt(1, "of")
                            && !line.peekWordAt(2, "team") && !line.peekWordAt(2, "track");
                }

                @Override
                public Node.Expression parse(Reader line) {
                    line.expectWord(word);
                    line.expectWord("of");
                    Node.Expression who = line.audience();
                    return c -> groups.read(c, who.eval(c), word);
                }
            });
        }

        // all groups | time left in group <expr> of <audience> | players in group <expr>
        // | weight of group <expr> | meta <expr> of <audience>
        ZenleNixAPI.registerExpression(ADDON, new ZenleNixAPI.ExpressionRule() {
            @Override
            public boolean matches(Reader line) {
                return line.peekWord("all") && line.peekWordAt(1, "groups")
                        || line.peekWord("time") && line.peekWordAt(1, "left") && line.peekWordAt(2, "in") && line.peekWordAt(3, "group")
                        || line.peekWord("players") && line.peekWordAt(1, "in") && line.peekWordAt(2, "group")
                        || line.peekWord("weight") && line.peekWordAt(1, "of") && line.peekWordAt(2, "group")
                        || line.peekWord("meta") && !line.peekWordAt(1, "of");
            }

            @Override
            public Node.Expression parse(Reader line) {
                if (line.matchWord("all")) {                            // all groups
                    line.expectWord("groups");
                    return c -> groups.allGroups();
                }
                if (line.matchWord("time")) {                           // time left in group <expr> of <audience>
                    line.expectWord("left");
                    line.expectWord("in");
                    line.expectWord("group");
                    Node.Expression g = line.value();
                    line.expectWord("of");
                    Node.Expression who = line.audience();
                    return c -> groups.timeLeft(c, who.eval(c), groupName(g.eval(c)));
                }
                if (line.matchWord("players")) {                        // players in group <expr>
                    line.expectWord("in");
                    line.expectWord("group");
                    Node.Expression g = line.value();
                    return c -> groups.playersIn(groupName(g.eval(c)));
                }
                if (line.matchWord("weight")) {                         // weight of group <expr>
                    line.expectWord("of");
                    line.expectWord("group");
                    Node.Expression g = line.value();
                    return c -> groups.weight(groupName(g.eval(c)));
                }
                line.expectWord("meta");                                // meta <expr> of <audience>
                Node.Expression key = line.value();
                line.expectWord("of");
                Node.Expression who = line.audience();
                // Meta keys are trimmed and lower-cased like group names, so "Rank" and "rank "
                // name the same key.
                return c -> groups.meta(c, who.eval(c), groupName(key.eval(c)));
            }
        });

        // grant|revoke permission ... , set|clear meta ...
        ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
            // The audience form of grant matches any line that starts with grant.
            @Override
            public boolean matches(Reader line) {
                return line.peekWord("grant")                                  // grant a permission
                        || line.peekWord("revoke") && line.peekWordAt(1, "permission")
                        || (line.peekWord("set") || line.peekWord("clear")) && line.peekWordAt(1, "meta");
            }

            @Override
            public Node.Statement parse(Reader line) {
                if (line.matchWord("grant")) {                          // grant <audience> permission <expr> [for <duration>]
                    Node.Expression who = line.audience();
                    line.expectWord("permission");
                    Node.Expression node = line.value();
                    Node.Expression duration = line.matchWord("for") ? line.value() : null;
                    // Unlike the group grant, the node passes through groupName here, so it is
                    // trimmed and also lower-cased.
                    return c -> groups.permission(c, who.eval(c), groupName(node.eval(c)),
                            duration == null ? 0 : Math.max(1, Math.round(Values.toNumber(duration.eval(c)))), true);
                }
                if (line.matchWord("revoke")) {                         // revoke permission <expr> from <audience>
                    line.expectWord("permission");
                    Node.Expression node = line.value();
                    line.expectWord("from");
                    Node.Expression who = line.audience();
                    return c -> groups.permission(c, who.eval(c), groupName(node.eval(c)), 0, false);
                }
                // matches() allows only set or clear here, so expectWord("set") fails only on a
                // line that reached parse without matching.
                boolean clear = line.matchWord("clear");                // set|clear meta <expr> of <audience> [to <expr>]
                if (!clear) line.expectWord("set");
                line.expectWord("meta");
                Node.Expression key = line.value();
                line.expectWord("of");
                Node.Expression who = line.audience();
                // A clear ends after the audience and takes no to clause; passing null as the
                // value is what marks a clear.
                if (clear) return c -> groups.setMeta(c, who.eval(c), groupName(key.eval(c)), null);
                line.expectWord("to");
                Node.Expression v = line.value();
                return c -> groups.setMeta(c, who.eval(c), groupName(key.eval(c)), Values.str(v.eval(c)));
            }
        });

        // add|remove <audience> ..., set group of ... to ...
        ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
            @Override
            public boolean matches(Reader line) {
                // The audience has no fixed length, so the word after the last "to" or "from"
                // decides. An add or remove that doesn't end in a group is left to other rules.
                return line.peekWord("add") && "group".equals(line.wordAfterLast("to"))
                        || line.peekWord("remove") && "group".equals(line.wordAfterLast("from"))
                        || line.peekWord("set") && line.peekWordAt(1, "group") && line.peekWordAt(2, "of");
            }

            @Override
            public Node.Statement parse(Reader line) {
                if (line.matchWord("add")) {                            // add <audience> to group <expr> [for <duration>]
                    Node.Expression who = line.audience();
                    line.expectWord("to");
                    line.expectWord("group");
                    Node.Expression group = line.value();
                    Node.Expression duration = line.matchWord("for") ? line.value() : null;
                    return c -> groups.add(c, who.eval(c), groupName(group.eval(c)),
                            duration == null ? 0 : Math.max(1, Math.round(Values.toNumber(duration.eval(c)))));
                }
                if (line.matchWord("remove")) {                         // remove <audience> from group <expr>
                    Node.Expression who = line.audience();
                    line.expectWord("from");
                    line.expectWord("group");
                    Node.Expression group = line.value();
                    return c -> groups.remove(c, who.eval(c), groupName(group.eval(c)));
                }
                line.expectWord("set");                                 // set group of <audience> to <expr>
                line.expectWord("group");
                line.expectWord("of");
                Node.Expression who = line.audience();
                line.expectWord("to");
                Node.Expression group = line.value();
                return c -> groups.set(c, who.eval(c), groupName(group.eval(c)));
            }
        });
    }

    /** A name fed to the group model: trimmed and folded to lower case; empty for null. */
    private static String groupName(Object raw) {
        // Case folding uses Locale.ROOT so a name folds the same under any default locale, for
        // example the Turkish one. "  VIP " becomes "vip", and null becomes "", never the text
        // "null".
        return raw == null ? "" : String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
    }
}
