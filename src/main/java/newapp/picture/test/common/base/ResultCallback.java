package newapp.picture.test.common.base;

/** Hands the finished task (or result) back to its caller on the main thread. */
public interface ResultCallback<T> {
	void onResult(T result);
}
