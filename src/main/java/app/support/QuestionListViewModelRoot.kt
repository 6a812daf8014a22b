/*
 * An empty open class with no members, available for subclassing.
 */
package app.support

open class QuestionListViewModelRoot
