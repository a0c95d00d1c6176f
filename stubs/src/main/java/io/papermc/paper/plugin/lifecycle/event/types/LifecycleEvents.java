/*
 * Paper server stand-in (not the real Paper API): the lifecycle event that hands a plug-in the
 * command registrar, and the manager that keeps the plug-in's handlers for it.
 */
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class LifecycleEvents {
    public static final Type<RegistrarEvent<Commands>> COMMANDS = new Type<>();

    private LifecycleEvents() {
    }

    public static final class Type<E> {
        private Type() {
        }
    }

    public interface RegistrarEvent<R> {
        R registrar();
    }

    public static final class Manager {
        private final List<Consumer<? super RegistrarEvent<Commands>>> commandHandlers = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        public <E> void registerEventHandler(Type<E> type, Consumer<? super E> handler) {
            if (type == COMMANDS) {
                commandHandlers.add((Consumer<? super RegistrarEvent<Commands>>) handler);
            }
        }

        /** Called by the server once the plug-in is enabled. */
        public void fireCommands(Commands commands) {
            RegistrarEvent<Commands> event = () -> commands;
            commandHandlers.forEach(handler -> handler.accept(event));
        }
    }
}
