/*
 * A one-method callback that takes one untyped argument.
 */
package com.selsatec.android.widget;

public interface Action {
	void actionPerformed(Object param);
}
