/*
 * LuckPerms stand-in (not the real LuckPerms plug-in): an in-memory LuckPerms behind the real
 * net.luckperms API interfaces, answering only what RalneTix calls (modifyUser, a user's node map
 * add and clear, prefix node builders). It keeps each user's prefix nodes with their priority.
 */
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.PrefixNode;

public final class LuckPermsStandIn {
    private final Map<UUID, List<Node>> users = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<Method, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(LuckPermsStandIn.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) ->
                switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> answer.apply(method, args);
                });
    }

    /** Makes this stand-in what LuckPermsProvider.get() answers. */
    public void register() throws ReflectiveOperationException {
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, api());
    }

    /** A player's stored prefixes as "priority: prefix". */
    public List<String> prefixes(UUID player) {
        return users.getOrDefault(player, List.of()).stream()
                .filter(n -> n instanceof PrefixNode)
                .map(n -> ((PrefixNode) n).getPriority() + ": " + ((PrefixNode) n).getMetaValue()).toList();
    }

    private LuckPerms api() {
        // Any method other than the ones handled here throws UnsupportedOperationException, while
        // the LuckPerms interfaces it imitates answer all of their methods.
        UserManager userManager = proxy(UserManager.class, (method, args) -> {
            if (!method.getName().equals("modifyUser")) {
                throw new UnsupportedOperationException(method.getName());
            }
            UUID id = (UUID) args[0];
            @SuppressWarnings("unchecked")
            Consumer<User> action = (Consumer<User>) args[1];
            // The action runs on a common-pool thread, and nothing is loaded or saved first or
            // after, while LuckPerms loads the user, applies the action and then saves the user's
            // data.
            return CompletableFuture.runAsync(() -> action.accept(user(id)));
        });
        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (method, args) -> {
            if (!method.getName().equals("forPrefix")) {
                throw new UnsupportedOperationException(method.getName());
            }
            return prefixBuilder();
        });
        return proxy(LuckPerms.class, (method, args) -> switch (method.getName()) {
            case "getUserManager" -> userManager;
            case "getNodeBuilderRegistry" -> builders;
            default -> throw new UnsupportedOperationException(method.getName());
        });
    }

    private User user(UUID id) {
        List<Node> nodes = users.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>());
        NodeMap data = proxy(NodeMap.class, (method, args) -> switch (method.getName()) {
            case "add" -> {
                // Every add here returns SUCCESS and stores the node again, unlike LuckPerms,
                // where adding a node the user already has gives FAIL_ALREADY_HAS and changes
                // nothing.
                nodes.add((Node) args[0]);
                yield DataMutateResult.SUCCESS;
            }
            case "clear" -> {
                @SuppressWarnings("unchecked")
                Predicate<Node> which = args == null ? n -> true : (Predicate<Node>) args[0];
                nodes.removeIf(which);
                yield null;
            }
            default -> throw new UnsupportedOperationException(method.getName());
        });
        return proxy(User.class, (method, args) -> switch (method.getName()) {
            case "data" -> data;
            case "getUniqueId" -> id;
            default -> throw new UnsupportedOperationException(method.getName());
        });
    }

    private PrefixNode.Builder prefixBuilder() {
        Object[] state = {"", 0};
        PrefixNode.Builder[] self = new PrefixNode.Builder[1];
        self[0] = proxy(PrefixNode.Builder.class, (method, args) -> switch (method.getName()) {
            case "prefix" -> {
                state[0] = args[0];
                yield self[0];
            }
            case "priority" -> {
                state[1] = args[0];
                yield self[0];
            }
            case "build" -> prefixNode((String) state[0], (Integer) state[1]);
            default -> throw new UnsupportedOperationException(method.getName());
        });
        return self[0];
    }

    private static PrefixNode prefixNode(String prefix, int priority) {
        return proxy(PrefixNode.class, (method, args) -> switch (method.getName()) {
            case "getPriority" -> priority;
            case "getMetaValue" -> prefix;
            case "getKey" -> "prefix." + priority + "." + prefix;
            case "getType" -> NodeType.PREFIX;
            case "getValue" -> true;
            case "toString" -> "prefix." + priority + "." + prefix;
            default -> throw new UnsupportedOperationException(method.getName());
        });
    }
}
