package app.text;

import android.text.Spanned;

public interface WordBoundaryChecker {
    /**
     * Находит позицию начала слова
     */
    int previousBoundary(Spanned text, int offset);

    /**
     * Находит позицию конца слова
     */
    int nextBoundary(Spanned text, int offset);

    /**
     * Находит, находится ли в указанном диапазоне позиция границы слова
     */
    boolean isBoundaryBetween(Spanned text, int RANGE_START, int RANGE_END);

    /**
     * Является ли символ разделителем слов
     */
    boolean isSeparator(char c);

    /**
     * Является ли символ знаком препинания
     */
    boolean isPunctuation(char c);
}
