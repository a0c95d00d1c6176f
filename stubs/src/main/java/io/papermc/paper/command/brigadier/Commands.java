/*
 * Paper server stand-in (not the real Paper API): the command registrar. It keeps the registered
 * Brigadier trees, runs a typed command line through them and lists suggestions for a partly
 * typed one; nodes whose requires() refuses the source are neither run nor suggested.
 */
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

public final class Commands {
    private final Map<String, LiteralCommandNode<CommandSourceStack>> roots = new ConcurrentHashMap<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static RequiredArgumentBuilder<CommandSourceStack, String> argument(String name, StringArgumentType type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        roots.put(node.getName(), node);
        aliases.forEach(alias -> roots.put(alias, node));
        return Set.copyOf(roots.keySet());
    }

    public void clear() {
        roots.clear();
    }

    /** Runs a command line such as "chaster connect abc" (no slash); returns the command's result. */
    public int execute(CommandSourceStack source, String line) {
        String[] words = line.trim().split("\\s+");
        CommandNode<CommandSourceStack> node = roots.get(words[0]);
        if (node == null) {
            source.getSender().sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return 0;
        }
        Map<String, String> arguments = new HashMap<>();
        for (int i = 1; i < words.length && node != null; i++) {
            node = child(node, source, words[i], arguments);
        }
        if (node == null || node.getCommand() == null || !node.canUse(source)) {
            source.getSender().sendMessage(Component.text("Unknown or incomplete command: /" + line.trim()));
            return 0;
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private static CommandNode<CommandSourceStack> child(CommandNode<CommandSourceStack> node, CommandSourceStack source,
            String word, Map<String, String> arguments) {
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (child.canUse(source) && child.isLiteral() && child.getName().equals(word)) {
                return child;
            }
        }
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (child.canUse(source) && !child.isLiteral()) {
                arguments.put(child.getName(), word);
                return child;
            }
        }
        return null;
    }

    /** Suggestions for the last, partly typed word of a command line. */
    public List<String> suggest(CommandSourceStack source, String line) {
        String[] words = (line + "\u0000").split(" ");
        words[words.length - 1] = words[words.length - 1].replace("\u0000", "");
        String partial = words[words.length - 1];
        List<String> out = new ArrayList<>();
        if (words.length == 1) {
            roots.keySet().stream().filter(name -> name.startsWith(partial)).sorted().forEach(out::add);
            return out;
        }
        CommandNode<CommandSourceStack> node = roots.get(words[0]);
        Map<String, String> arguments = new HashMap<>();
        for (int i = 1; i < words.length - 1 && node != null; i++) {
            node = child(node, source, words[i], arguments);
        }
        if (node == null || !node.canUse(source)) {
            return out;
        }
        CommandContext<CommandSourceStack> context = new CommandContext<>(source, arguments);
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child.isLiteral()) {
                out.add(child.getName());
            } else if (child.getSuggestions() != null) {
                out.addAll(child.getSuggestions().getSuggestions(context, new SuggestionsBuilder(partial)).join().getList());
            }
        }
        out.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(partial.toLowerCase(Locale.ROOT)));
        return out;
    }
}
