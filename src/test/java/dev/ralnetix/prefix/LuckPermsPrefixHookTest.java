/*
 * Checks, through LuckPermsPrefixHook and the prefixes LuckPermsStandIn records, that set keeps
 * one prefix per priority, that an empty prefix removes that priority's entry and that clear
 * removes one priority.
 */
package dev.ralnetix.prefix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.LuckPermsStandIn;

class LuckPermsPrefixHookTest {

	@Test
	void setReplacesPrefixOfItsPriorityAndClearRemovesIt() throws Exception {
		LuckPermsStandIn luckPerms = new LuckPermsStandIn();
		luckPerms.register();
		LuckPermsPrefixHook hook = LuckPermsPrefixHook.create();
		UUID player = UUID.randomUUID();
		hook.set(player, "&6[KH] ", 50).join();
		hook.set(player, "&d[W] ", 100).join();
		// Priority 100 again: "&d[W] " is replaced, leaving one entry per priority.
		hook.set(player, "&b[SW] ", 100).join();
		assertEquals(List.of("50: &6[KH] ", "100: &b[SW] "), luckPerms.prefixes(player));
		hook.set(player, "", 50).join();
		assertEquals(List.of("100: &b[SW] "), luckPerms.prefixes(player));
		hook.clear(player, 100).join();
		assertEquals(List.of(), luckPerms.prefixes(player));
	}
}
