/*
 * Reports block breaks, mob kills by players and world changes to the hub as "mine", "kill" and
 * "reach" counts of one, using material, entity-type or environment names as targets. Every
 * handler first checks the enabled flag. Breaks and kills also need a survival or adventure
 * player, and their results are shown as action-bar progress. Blocks that players place are
 * remembered in a bounded set, so breaking them later is not counted. The quarter-boundary logic
 * decides which progress updates are shown at all.
 */
package dev.ralnetix.tasks;

import dev.ralnetix.config.Durations;
import dev.ralnetix.config.Messages;
import dev.ralnetix.hub.HubClient;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;

/**
 * Counts a player's events toward their active tasks: each event is reported to the hub keyed by
 * the player's UUID, and the hub returns the tasks it advanced.
 *
 * <p>Mining and kills count only for survival/adventure players.
 */
public final class TaskListener implements Listener {

    /**
     * Besides counting events, the hub supplies the set of block-type names that mined tasks
     * target.
     */
    private final HubClient hub;
    private final BooleanSupplier enabled;
    private final Supplier<Messages> messages;

    /** Bound for {@link #placed} — overflow drops the oldest entry. */
    static final int MAX_PLACED = 50_000;

    /**
     * Player-placed blocks of a mined-task type, as {@code world:x:y:z}. Breaking such a block is
     * not counted, so place-and-break farming does not advance tasks. Bounded with oldest-first
     * eviction at {@link #MAX_PLACED}.
     */
    private final Set<String> placed = Collections.newSetFromMap(
            new LinkedHashMap<String, Boolean>(16, 0.75f, false) {
                // access-order off = insertion-ordered, so eldest is the earliest placement;
                // evict it once the bound is exceeded.
                @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    // Once an insert brings the size to 50,001 the oldest entry is dropped, so a
                    // long-placed block that was evicted counts again when it is broken.
                    return size() > MAX_PLACED;
                }
            });

    public TaskListener(HubClient hub, BooleanSupplier enabled, Supplier<Messages> messages) {
        this.hub = hub;
        this.enabled = enabled;
        this.messages = messages;
    }

    /** Whether a player's events should be reported: survival/adventure only. */
    private boolean counts(Player player) {
        // Creative and spectator players are excluded.
        return enabled.getAsBoolean()
                && (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE);
    }

    /** The key for a placed block: {@code world:x:y:z}. */
    private static String key(Block block) {
        // Uses the world UID, so the same coordinates in two worlds give different keys.
        return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    /**
     * Remember placed blocks whose type matches a mined target, so breaking one of them is not
     * counted. Only task-relevant types are recorded to keep the set small.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Placement is recorded in any game mode; only the enabled flag is checked.
        if (!enabled.getAsBoolean()) return;
        // Matches the Material name, such as STONE, against the hub's target names.
        if (!hub.minedTargets().contains(event.getBlockPlaced().getType().name())) return;
        placed.add(key(event.getBlockPlaced()));
    }

    /** Count a block break — unless it is a block a player placed. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // The key is removed before the other checks, so a placed block is forgotten when it
        // breaks even if the break would not have counted anyway.
        if (placed.remove(key(event.getBlock()))) return;
        if (!counts(event.getPlayer())) return;
        show(event.getPlayer(),
                hub.countTask(event.getPlayer().getUniqueId(), "mine", event.getBlock().getType().name(), 1));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKill(EntityDeathEvent event) {
        // getKiller is null unless a player made the kill.
        final Player killer = event.getEntity().getKiller();
        if (killer == null || !counts(killer)) return;
        show(killer, hub.countTask(killer.getUniqueId(), "kill", event.getEntityType().name(), 1));
    }

    /** Reports a {@code reach} event with the environment of the world the player arrived in. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        final Player player = event.getPlayer();
        // Unlike the other handlers, this one does not look at the hub's result, so nothing is
        // shown on the action bar.
        if (!enabled.getAsBoolean()) return;
        // No game-mode filter here.
        hub.countTask(player.getUniqueId(), "reach", player.getWorld().getEnvironment().name(), 1);
    }

    /**
     * Show task progress on the player's action bar for the first advanced task whose count
     * crosses a 25% boundary or reaches the goal. Stays quiet between boundaries.
     */
    private void show(Player player, List<HubClient.TaskProgress> moved) {
        // Each report adds exactly one, so progress - 1 is the value before this event; the first
        // task that crosses a boundary is the one shown.
        final HubClient.TaskProgress p = moved.stream()
                .filter(m -> passesQuarter(m.task().goal(), m.progress() - 1, m.progress()))
                .findFirst().orElse(null);
        if (p == null) return;
        player.sendActionBar(messages.get().get("tasks.progress-bar",
                Messages.text("task", p.task().name()),
                Messages.text("progress",
                        amount(p.task(), p.progress()) + "/" + amount(p.task(), p.task().goal())),
                Messages.text("percent", String.valueOf(percent(p)))));
    }

    /**
     * Whether going from {@code before} to {@code after} crosses a 25% boundary of the goal, or
     * is the step that first reaches the goal. A step that starts at or past the goal does not
     * count. {@code false} for a non-positive goal.
     */
    static boolean passesQuarter(long goal, long before, long after) {
        if (goal <= 0) return false;
        // With goal 10, going from 9 to 10 returns true, while going from 10 to 11 returns false.
        if (after >= goal) return before < goal; // finished: flag only the event that reached it
        // With goal 10, going from 2 to 3 gives 8/10=0 and 12/10=1, so it crosses 25%; the clamp
        // turns a before value of -1 (progress 0) into 0.
        return Math.max(0, after) * 4 / goal > Math.max(0, before) * 4 / goal;
    }

    /**
     * Render a progress amount: a {@code play}-type task counts seconds and is formatted as a
     * duration; every other task shows the raw count.
     */
    public static String amount(HubClient.Task task, long value) {
        // For a play task the value is passed to Durations.format as a number of seconds.
        return "play".equals(task.type()) ? Durations.format(value) : String.valueOf(value);
    }

    /** Completion percentage, clamped to 100; 100 for a non-positive goal. */
    public static long percent(HubClient.TaskProgress p) {
        // Integer division floors the result: progress 7 of goal 20 gives 35, and 25 of 20 gives
        // 125, which is clamped to 100.
        return p.task().goal() <= 0 ? 100 : Math.min(100, p.progress() * 100 / p.task().goal());
    }
}
