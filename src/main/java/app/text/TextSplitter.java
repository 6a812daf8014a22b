package app.text;

import java.util.List;

import source.TextSource;

public interface TextSplitter {
    /**
     * Разбивает текст на отдельные слова
     */
    List<String> split(TextSource text);
}
