/*
 * A function object that ignores its argument and always returns null.
 */
package cn.jalmeria.hbstart.ui.expense

public object ExpenseDefaultKey : Function1<Any?, Nothing?> {
  public override fun invoke(it: Any?): Nothing? = null
}
