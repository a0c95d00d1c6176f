/*
 * Writes a player's role prefix into LuckPerms as a prefix node of the configured priority. set
 * replaces any prefix of that priority (an empty prefix only removes it), clear removes it; both
 * go through UserManager.modifyUser, which loads, changes and saves the user.
 */
package dev.ralnetix.prefix;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.PrefixNode;

/** LuckPerms prefixes for linked players, through the LuckPerms API. */
final class LuckPermsPrefixHook {

    private final LuckPerms api;

    private LuckPermsPrefixHook(LuckPerms api) {
        this.api = api;
    }

    /** @throws IllegalStateException when the LuckPerms API is not loaded */
    static LuckPermsPrefixHook create() {
        return new LuckPermsPrefixHook(LuckPermsProvider.get());
    }

    CompletableFuture<Void> set(UUID player, String prefix, int priority) {
        return api.getUserManager().modifyUser(player, user -> {
            user.data().clear(NodeType.PREFIX.predicate(node -> node.getPriority() == priority));
            if (!prefix.isEmpty()) {
                user.data().add(PrefixNode.builder(prefix, priority).build());
            }
        });
    }

    CompletableFuture<Void> clear(UUID player, int priority) {
        return api.getUserManager().modifyUser(player, user ->
                user.data().clear(NodeType.PREFIX.predicate(node -> node.getPriority() == priority)));
    }
}
