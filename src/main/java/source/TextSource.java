package source;

/** A text that a TextSplitter splits. */
public interface TextSource {
    CharSequence getText();
}
