/*
 * An open subclass of QuestionListViewModelBase that adds no members.
 */
package app.support

open class QuestionListViewModel : QuestionListViewModelBase()
