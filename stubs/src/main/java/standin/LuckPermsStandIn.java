/*
 * Keeps users, groups and tracks only in memory and answers LuckPerms calls through Api proxies;
 * unlike LuckPerms, every change takes effect at once with nothing stored, and each future it
 * returns is already complete.
 */
package standin;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ContextSetFactory;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.node.NodeMutateEvent;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.ChatMetaNode;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.track.Track;
import net.luckperms.api.track.TrackManager;

/**
 * Stand-in for the LuckPerms plug-in, a host that no registry serves: the real LuckPerms API over
 * users, groups and tracks kept in memory. Contexts are ignored, so every node applies
 * everywhere. One proxy over this object is LuckPerms with its managers, event bus, node builders
 * and context factory, since their methods' names do not clash.
 */
public final class LuckPermsStandIn {

    private final Map<UUID, Holder> users = new LinkedHashMap<>();
    private final Map<String, Holder> groups = new TreeMap<>();
    private final Map<String, List<String>> tracks = new HashMap<>();
    private final List<Consumer<Object>> handlers = new ArrayList<>();
    private final LuckPerms api = Api.of(this, LuckPerms.class, UserManager.class, GroupManager.class,
            TrackManager.class, EventBus.class, NodeBuilderRegistry.class, ContextManager.class,
            ContextSetFactory.class);

    public LuckPermsStandIn() {
        createAndLoadGroup("default");
    }

    /** LuckPermsProvider lets only LuckPerms register and unregister, so both go by reflection. */
    public void register() throws ReflectiveOperationException {
        provider("register", LuckPerms.class).invoke(null, api);
    }

    public void unregister() throws ReflectiveOperationException {
        provider("unregister").invoke(null);
    }

    private static Method provider(String name, Class<?>... types) throws NoSuchMethodException {
        Method method = LuckPermsProvider.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    /** A player LuckPerms has not seen before becomes a user in the group default. */
    public void join(UUID id, String name) {
        users.computeIfAbsent(id, unknown -> {
            Holder user = new Holder(name, id);
            user.add(InheritanceNode.builder("default").build());
            return user;
        });
    }

    /** The console's lp commands: createtrack <track> <group>... and group <group> parent add <parent>. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length > 1 && words[0].equals("createtrack")) {
            tracks.put(words[1], List.of(Arrays.copyOfRange(words, 2, words.length)));
        } else if (words.length == 5 && words[0].equals("group") && words[2].equals("parent")
                && words[3].equals("add")) {
            modifyGroup(words[1], group -> group.data().add(InheritanceNode.builder(words[4]).build()));
        } else {
            throw new IllegalArgumentException("LuckPerms has no command 'lp " + line.trim() + "'");
        }
    }

    // LuckPerms
    public LuckPermsStandIn getUserManager() { return this; }
    public LuckPermsStandIn getGroupManager() { return this; }
    public LuckPermsStandIn getTrackManager() { return this; }
    public LuckPermsStandIn getEventBus() { return this; }
    public LuckPermsStandIn getNodeBuilderRegistry() { return this; }
    public LuckPermsStandIn getContextManager() { return this; }
    public LuckPermsStandIn getContextSetFactory() { return this; }

    // UserManager
    public User getUser(UUID id) {
        Holder user = users.get(id);
        return user == null ? null : (User) user.api;
    }

    public CompletableFuture<Void> modifyUser(UUID id, Consumer<? super User> action) {
        return save(users.get(id), action);
    }

    public CompletableFuture<UUID> lookupUniqueId(String name) {
        for (Holder user : users.values()) {
            if (user.name.equalsIgnoreCase(name)) return CompletableFuture.completedFuture(user.id);
        }
        return CompletableFuture.completedFuture(null);
    }

    // GroupManager
    public Group getGroup(String name) {
        Holder group = groups.get(name);
        return group == null ? null : (Group) group.api;
    }

    public CompletableFuture<Group> createAndLoadGroup(String name) {
        return CompletableFuture.completedFuture(
                (Group) groups.computeIfAbsent(name, made -> new Holder(made, null)).api);
    }

    public CompletableFuture<Void> deleteGroup(Group group) {
        groups.remove(group.getName());
        return CompletableFuture.completedFuture(null);
    }

    public Set<Group> getLoadedGroups() {
        Set<Group> loaded = new LinkedHashSet<>();
        for (Holder group : groups.values()) loaded.add((Group) group.api);
        return loaded;
    }

    public CompletableFuture<Void> modifyGroup(String name, Consumer<? super Group> action) {
        createAndLoadGroup(name);
        return save(groups.get(name), action);
    }

    /** Applies the action, then, if the nodes changed, posts one NodeMutateEvent for all of it. */
    @SuppressWarnings("unchecked")
    private <T> CompletableFuture<Void> save(Holder holder, Consumer<T> action) {
        Set<Node> before = Set.copyOf(holder.getNodes());
        action.accept((T) holder.api);
        Set<Node> after = Set.copyOf(holder.getNodes());
        // One NodeMutateEvent stands for the whole action, and none is posted when the nodes end
        // as they began; LuckPerms instead posts a NodeAddEvent, NodeRemoveEvent or NodeClearEvent
        // for each change.
        if (!before.equals(after)) {
            Object event = Api.of(new Mutation(holder.api, before, after), NodeMutateEvent.class);
            handlers.forEach(handler -> handler.accept(event));
        }
        return CompletableFuture.completedFuture(null);
    }

    // TrackManager
    public Track getTrack(String name) {
        List<String> line = tracks.get(name);
        return line == null ? null : Api.of(new Line(line), Track.class);
    }

    // EventBus
    public void subscribe(Object plugin, Class<?> type, Consumer<Object> handler) {
        // Returns nothing, where LuckPerms returns an EventSubscription that can be closed.
        handlers.add(event -> {
            if (type.isInstance(event)) handler.accept(event);
        });
    }

    // NodeBuilderRegistry
    public Object forInheritance() { return Api.of(new Stored(InheritanceNode.class), InheritanceNode.Builder.class); }
    public Object forPermission() { return Api.of(new Stored(PermissionNode.class), PermissionNode.Builder.class); }
    public Object forPrefix() { return Api.of(new Stored(PrefixNode.class), PrefixNode.Builder.class); }
    public Object forSuffix() { return Api.of(new Stored(SuffixNode.class), SuffixNode.Builder.class); }
    public Object forWeight() { return Api.of(new Stored(WeightNode.class), WeightNode.Builder.class); }
    public Object forMeta() { return Api.of(new Stored(MetaNode.class), MetaNode.Builder.class); }

    // ContextSetFactory: contexts are ignored, so the empty set has nothing to answer.
    public ImmutableContextSet immutableEmpty() {
        return Api.of(new Object(), ImmutableContextSet.class);
    }

    /** A NodeMutateEvent, its fields named as the event's methods. */
    private record Mutation(PermissionHolder getTarget, Set<Node> getDataBefore, Set<Node> getDataAfter) {}

    /** A track: its groups, from the first up. */
    private record Line(List<String> getGroups) {

        /**
         * Returns void, so callers get null where LuckPerms returns a PromotionResult.
         */
        public void promote(User user, ContextSet contexts) {
            step(user, 1);
        }

        /**
         * Likewise null where LuckPerms returns a DemotionResult.
         */
        public void demote(User user, ContextSet contexts) {
            step(user, -1);
        }

        /** The highest track group the user holds gives way to the next one up or down. */
        private void step(User user, int by) {
            // A user on several groups of the track is stepped from the highest one, where
            // LuckPerms refuses the call with an ambiguous-call result.
            int at = user.getNodes(NodeType.INHERITANCE).stream()
                    .mapToInt(node -> getGroups.indexOf(node.getGroupName())).max().orElse(-1);
            // Demoting a user on none of the groups, or promoting past the last, changes nothing.
            if (at < 0 ? by < 0 : at + by == getGroups.size()) return;
            if (at >= 0) {
                user.data().clear(NodeType.INHERITANCE.predicate(
                        node -> node.getGroupName().equals(getGroups.get(at))));
            }
            // Demoted from the first group, the user leaves the track.
            if (at + by >= 0) user.data().add(InheritanceNode.builder(getGroups.get(at + by)).build());
        }
    }

    /** A node and, while it is built, its builder: one class behind every node type. */
    private static final class Stored implements Cloneable {

        private final Class<? extends Node> type;
        private String name = "";   // a group, a permission or a meta key
        private String text = "";   // a meta value, a prefix or a suffix
        private int number;         // a priority or a weight
        private Instant expiry;

        Stored(Class<? extends Node> type) {
            this.type = type;
        }

        public Stored group(String group) { name = group; return this; }
        public Stored permission(String permission) { name = permission; return this; }
        public Stored key(String key) { name = key; return this; }
        public Stored value(String value) { text = value; return this; }
        public Stored prefix(String prefix) { text = prefix; return this; }
        public Stored suffix(String suffix) { text = suffix; return this; }
        public Stored priority(int priority) { number = priority; return this; }
        public Stored weight(int weight) { number = weight; return this; }

        public Stored expiry(TemporalAmount duration) {
            expiry = Instant.now().plus(duration);
            return this;
        }

        /**
         * Stored keeps Object's equals, so each built node equals only itself; LuckPerms nodes
         * with the same key, value, expiry and contexts are equal.
         */
        public Node build() throws CloneNotSupportedException {
            return Api.of(clone(), type);
        }

        public String getKey() {
            if (type == InheritanceNode.class) return "group." + name;
            if (type == PrefixNode.class) return "prefix." + number + "." + text;
            if (type == SuffixNode.class) return "suffix." + number + "." + text;
            if (type == WeightNode.class) return "weight." + number;
            if (type == MetaNode.class) return "meta." + name + "." + text;
            return name;
        }

        /**
         * Every node here grants its permission; a LuckPerms node can also be set to false, which
         * denies it.
         */
        public boolean getValue() { return true; }
        public boolean hasExpiry() { return expiry != null; }
        public boolean hasExpired() { return expiry != null && !Instant.now().isBefore(expiry); }
        public Duration getExpiryDuration() { return expiry == null ? null : Duration.between(Instant.now(), expiry); }
        public String getGroupName() { return name; }
        public String getMetaKey() { return name; }
        public String getMetaValue() { return text; }
        public int getPriority() { return number; }
        public int getWeight() { return number; }
    }

    /**
     * A user or a group. Its proxy is also its node map and its cached data, which are worked
     * out from the nodes on every read, so they are always current.
     */
    private final class Holder {

        private final String name;
        private final UUID id;   // null for a group
        private final List<Node> nodes = new ArrayList<>();
        private final PermissionHolder api;
        private String primaryGroup = "default";

        Holder(String name, UUID id) {
            this.name = name;
            this.id = id;
            api = Api.of(this, id != null ? User.class : Group.class, NodeMap.class,
                    CachedDataManager.class, CachedMetaData.class, CachedPermissionData.class);
        }

        // User and Group
        public UUID getUniqueId() { return id; }
        public String getUsername() { return name; }
        public String getName() { return name; }
        public String getPrimaryGroup() { return primaryGroup; }

        public DataMutateResult setPrimaryGroup(String group) {
            primaryGroup = group;
            return DataMutateResult.SUCCESS;
        }

        public OptionalInt getWeight() {
            return getNodes(NodeType.WEIGHT).stream().mapToInt(WeightNode::getWeight).max();
        }

        // PermissionHolder: nodes past their expiry are gone.
        public Collection<Node> getNodes() {
            nodes.removeIf(Node::hasExpired);
            return new ArrayList<>(nodes);
        }

        public <T extends Node> Collection<T> getNodes(NodeType<T> type) {
            return getNodes().stream().filter(type::matches).map(type::cast).toList();
        }

        /** This holder, then every group reached through inheritance nodes, each once. */
        private List<Holder> lineage() {
            List<Holder> found = new ArrayList<>(List.of(this));
            for (int i = 0; i < found.size(); i++) {
                for (InheritanceNode node : found.get(i).getNodes(NodeType.INHERITANCE)) {
                    Holder group = groups.get(node.getGroupName());
                    if (group != null && !found.contains(group)) found.add(group);
                }
            }
            return found;
        }

        public Collection<Group> getInheritedGroups(QueryOptions options) {
            List<Group> inherited = new ArrayList<>();
            for (Holder group : lineage()) {
                if (group != this) inherited.add((Group) group.api);
            }
            return inherited;
        }

        /** Contexts are ignored, so there are no query options to give. */
        public QueryOptions getQueryOptions() { return null; }

        public Holder data() { return this; }
        public Holder getCachedData() { return this; }
        public Holder getMetaData() { return this; }
        public Holder getPermissionData() { return this; }

        // NodeMap
        public DataMutateResult add(Node node) {
            // Appends even a node the holder already has and always reports SUCCESS, unlike
            // LuckPerms, which returns FAIL_ALREADY_HAS for a node the holder already holds.
            nodes.add(node);
            return DataMutateResult.SUCCESS;
        }

        /** Drops the own nodes of the node's type and key. */
        public DataMutateResult remove(Node node) {
            return nodes.removeIf(own -> own.getType() == node.getType() && own.getKey().equals(node.getKey()))
                    ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
        }

        public void clear(Predicate<? super Node> test) {
            nodes.removeIf(test);
        }

        // CachedMetaData and CachedPermissionData, own nodes first, then inherited ones.
        public SortedMap<Integer, String> getPrefixes() { return chatMeta(NodeType.PREFIX); }
        public SortedMap<Integer, String> getSuffixes() { return chatMeta(NodeType.SUFFIX); }
        public String getPrefix() { return highest(getPrefixes()); }
        public String getSuffix() { return highest(getSuffixes()); }

        /** Priority to text, the highest priority first. */
        private SortedMap<Integer, String> chatMeta(NodeType<? extends ChatMetaNode<?, ?>> type) {
            SortedMap<Integer, String> found = new TreeMap<>(Comparator.reverseOrder());
            for (Holder holder : lineage()) {
                for (ChatMetaNode<?, ?> node : holder.getNodes(type)) found.putIfAbsent(node.getPriority(), node.getMetaValue());
            }
            return found;
        }

        private String highest(SortedMap<Integer, String> byPriority) {
            return byPriority.isEmpty() ? null : byPriority.get(byPriority.firstKey());
        }

        public String getMetaValue(String key) {
            for (Holder holder : lineage()) {
                for (MetaNode node : holder.getNodes(NodeType.META)) {
                    if (node.getMetaKey().equals(key)) return node.getMetaValue();
                }
            }
            return null;
        }

        public Map<String, Boolean> getPermissionMap() {
            Map<String, Boolean> found = new HashMap<>();
            for (Holder holder : lineage()) {
                for (PermissionNode node : holder.getNodes(NodeType.PERMISSION)) found.putIfAbsent(node.getKey(), node.getValue());
            }
            return found;
        }
    }
}
