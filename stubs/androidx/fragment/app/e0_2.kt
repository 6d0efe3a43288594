// Stand-in for the billing client's user-choice details: u its JSON, v its product list.
package androidx.fragment.app

class e0_2(@JvmField val u: Any, @JvmField val v: Any)
