/*
 * Callback for a finished test, with its id, mode and success as ints.
 */
package com.elravo.cloudraiders;

public interface TestsListener
{
	void TestFinished(int testId, int testMode, int isSuccess);
}
