/* Brigadier stand-in (not the real library): one node of a command tree. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final boolean literal;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestions;
    private final List<CommandNode<S>> children;

    public CommandNode(String name, boolean literal, Command<S> command, Predicate<S> requirement,
            SuggestionProvider<S> suggestions, List<CommandNode<S>> children) {
        this.name = name;
        this.literal = literal;
        this.command = command;
        this.requirement = requirement;
        this.suggestions = suggestions;
        // Children are fixed at build time here; Brigadier nodes take more later through addChild.
        this.children = List.copyOf(children);
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return literal;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public SuggestionProvider<S> getSuggestions() {
        return suggestions;
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }
}
