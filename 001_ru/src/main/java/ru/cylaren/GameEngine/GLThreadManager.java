package ru.cylaren.GameEngine;

/**
 * Monitor of every render thread's state: the threads and their callers wait on it and notify it
 * on each change.
 */
final class GLThreadManager
{
	synchronized void threadExiting(GLThread thread)
	{
		thread.exited = true;
		notifyAll();
	}
}
