/*
 * Paper server stand-in (not the real Bukkit API): YAML files through SnakeYAML. Values come from
 * the parsed document; block comments above a key and inline comments beside it are read from the
 * node tree and written back on save.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Parses the text twice: once for the values and, when comments are on, once more as a node tree
 * to read each key's comments. Saving builds a fresh node tree from the keys.
 */
public class YamlConfiguration extends FileConfiguration {

    private Yaml yaml() {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(options().parseComments());
        DumperOptions dumper = new DumperOptions();
        dumper.setProcessComments(true);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(4096);
        dumper.setSplitLines(false);
        // SafeConstructor and a plain SnakeYAML Representer stand in for Bukkit's own constructor
        // and representer. So in this stub, maps keyed by == are not turned into
        // ConfigurationSerializable objects on load, and such objects are not written back in that
        // form on save.
        return new Yaml(new org.yaml.snakeyaml.constructor.SafeConstructor(loader),
                new org.yaml.snakeyaml.representer.Representer(dumper), dumper, loader);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        clear();
        try {
            Yaml yaml = yaml();
            Object data = yaml.load(contents);
            if (data == null) {
                return;
            }
            if (!(data instanceof Map<?, ?> map)) {
                throw new InvalidConfigurationException("The top level is not a map", null);
            }
            map.forEach((key, value) -> set(String.valueOf(key), value));
            if (options().parseComments() && yaml.compose(new StringReader(contents)) instanceof MappingNode node) {
                readComments(node, "");
            }
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    private void readComments(MappingNode node, String prefix) {
        for (NodeTuple tuple : node.getValue()) {
            String path = prefix + ((ScalarNode) tuple.getKeyNode()).getValue();
            setComments(path, lines(tuple.getKeyNode().getBlockComments()));
            List<CommentLine> inline = tuple.getValueNode() instanceof MappingNode
                    ? tuple.getKeyNode().getInLineComments() : tuple.getValueNode().getInLineComments();
            setInlineComments(path, lines(inline));
            if (tuple.getValueNode() instanceof MappingNode child) {
                readComments(child, path + ".");
            }
        }
    }

    private static List<String> lines(List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments != null) {
            for (CommentLine line : comments) {
                String text = line.getValue();
                out.add(line.getCommentType() == CommentType.BLANK_LINE ? null : text.startsWith(" ") ? text.substring(1) : text);
            }
        }
        return out;
    }

    private static List<CommentLine> commentLines(List<String> lines, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        for (String line : lines) {
            out.add(line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, " " + line, type));
        }
        return out;
    }

    @Override
    public String saveToString() {
        Yaml yaml = yaml();
        if (getKeys(false).isEmpty()) {
            return "";
        }
        StringWriter out = new StringWriter();
        yaml.serialize(toNode(yaml, this, ""), out);
        return out.toString();
    }

    private MappingNode toNode(Yaml yaml, ConfigurationSection section, String prefix) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            String path = prefix + key;
            Object value = section.get(key, null);
            Node keyNode = new ScalarNode(Tag.STR, key, null, null, DumperOptions.ScalarStyle.PLAIN);
            keyNode.setBlockComments(commentLines(getComments(path), CommentType.BLOCK));
            Node valueNode = value instanceof ConfigurationSection child ? toNode(yaml, child, path + ".") : yaml.represent(value);
            List<CommentLine> inline = commentLines(getInlineComments(path), CommentType.IN_LINE);
            if (valueNode instanceof MappingNode) {
                keyNode.setInLineComments(inline);
            } else {
                valueNode.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) {
                config.load(file);
            }
        } catch (IOException | InvalidConfigurationException e) {
            // Failures print one line to standard output, with no stack trace, and leave an empty
            // configuration. Bukkit instead logs them at SEVERE together with the exception.
            System.out.println("[Server] Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            System.out.println("[Server] Cannot load configuration: " + e.getMessage());
        }
        return config;
    }
}
