/*
 * An open subclass of QuestionListViewModelRoot that adds no members.
 */
package app.support

open class QuestionListViewModelBase : QuestionListViewModelRoot()
