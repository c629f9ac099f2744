#include "com_torsaria_oamdl_ZipProcessor.h"

JNIEXPORT jboolean JNICALL Java_com_torsaria_oamdl_ZipProcessor_extractZipToPath(JNIEnv *env, jclass cls, jstring zip, jstring dest) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_torsaria_oamdl_ZipProcessor_fixMapFile(JNIEnv *env, jclass cls, jstring path) { return JNI_FALSE; }
