/*
 * Stand-in for libopvpnutil, the app's native helper, built for the host so that
 * ThreadManagement's System.loadLibrary("opvpnutil") succeeds under Robolectric. Only jniclose,
 * the one member the app calls, is here: it closes the descriptor it is given.
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_com_welrevia_sslvpn_ThreadManagement_jniclose(JNIEnv *env, jclass cls, jint fd)
{
	(void) env;
	(void) cls;
	close(fd);
}
