package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.runtime.ExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ZenleNix's reader of one script line. Its tokens are words split on spaces; a
 * double-quoted text is one token, keeps its quotes here, and so never equals a word.
 */
public final class Reader {

    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|\\S+");

    private final ExecutionContext ctx;
    private final List<String> tokens = new ArrayList<>();
    private int at;

    public Reader(ExecutionContext ctx, String text) {
        this.ctx = ctx;
        Matcher token = TOKEN.matcher(text);
        while (token.find()) tokens.add(token.group());
    }

    public boolean peekWord(String word) {
        return peekWordAt(0, word);
    }

    public boolean peekWordAt(int offset, String word) {
        return at + offset < tokens.size() && tokens.get(at + offset).equals(word);
    }

    /** The token after the last word given, or null. */
    public String wordAfterLast(String word) {
        int last = tokens.lastIndexOf(word);
        return last < 0 || last + 1 == tokens.size() ? null : tokens.get(last + 1);
    }

    public boolean matchWord(String word) {
        if (!peekWord(word)) return false;
        at++;
        return true;
    }

    public void expectWord(String word) {
        if (!matchWord(word)) throw error("expected '" + word + "'");
    }

    /** One token: quoted text gives a String, a number a Double, any other word that word. */
    public Node.Expression value() {
        if (at == tokens.size()) throw error("expected a value");
        String token = tokens.get(at++);
        Object value = token.matches("\"[^\"]*\"") ? token.substring(1, token.length() - 1)
                : token.matches("-?\\d+(\\.\\d+)?") ? Double.valueOf(token) : token;
        return c -> value;
    }

    /** "player" is the script's own player, given as null; "all players" is "*"; else a name. */
    public Node.Expression audience() {
        if (matchWord("player")) return c -> null;
        if (peekWord("all") && peekWordAt(1, "players")) {
            at += 2;
            return c -> "*";
        }
        return value();
    }

    /** A token left over after a rule's parse is an error. */
    void end() {
        if (at < tokens.size()) throw error("did not expect '" + tokens.get(at) + "'");
    }

    /** An error at this line of the script. */
    IllegalArgumentException error(String what) {
        return new IllegalArgumentException(ctx.script + ":" + ctx.line + " " + what);
    }
}
