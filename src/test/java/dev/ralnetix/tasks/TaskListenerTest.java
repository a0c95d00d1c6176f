/*
 * Checks TaskListener's static helpers: when passesQuarter reports progress, and how amount and
 * percent render a play task's progress.
 */
package dev.ralnetix.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralnetix.hub.HubClient;

import java.util.List;

import org.junit.jupiter.api.Test;

class TaskListenerTest {

	@Test
	void progressIsShownAtQuartersAndOnceAtTheGoal() {
		assertTrue(TaskListener.passesQuarter(10, 2, 3));
		// Going from 3 to 4 of 10 crosses no quarter mark (2.5, 5, 7.5).
		assertFalse(TaskListener.passesQuarter(10, 3, 4));
		assertTrue(TaskListener.passesQuarter(10, 9, 10));
		// Already at the goal of 10, so going past it reports nothing.
		assertFalse(TaskListener.passesQuarter(10, 10, 11));
		assertTrue(TaskListener.passesQuarter(4, -1, 1));
		assertFalse(TaskListener.passesQuarter(0, 0, 1));
	}

	@Test
	void amountsAndPercent() {
		HubClient.Task play = new HubClient.Task("p", "play", "Play", List.of(), 3600, 0, 60, false, false);
		assertEquals("30m", TaskListener.amount(play, 1800));
		assertEquals(50, TaskListener.percent(new HubClient.TaskProgress(play, 1800)));
		// 9000 of 3600 would be 250 percent, but the result is capped at 100.
		assertEquals(100, TaskListener.percent(new HubClient.TaskProgress(play, 9000)));
	}
}
