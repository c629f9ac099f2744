/* libOAMDL: the native half of com.torsaria.oamdl.ZipProcessor. */
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unzip.h>
#include "com_torsaria_oamdl_ZipProcessor.h"

#define HEADER "mapsforge binary OSM"
#define SIZE_OFFSET 28

/* Creates path and each folder above it; path is restored before returning. */
static int make_dirs(char *path)
{
	for (char *p = path + 1; *p; p++) {
		if (*p != '/')
			continue;
		*p = '\0';
		int ok = mkdir(path, 0755) == 0 || errno == EEXIST;
		*p = '/';
		if (!ok)
			return 0;
	}
	return mkdir(path, 0755) == 0 || errno == EEXIST;
}

/* Writes the current entry of zip to path; a name ending in '/' is a folder. */
static int extract_entry(unzFile zip, char *path)
{
	char *slash = strrchr(path, '/');
	if (slash[1] == '\0')
		return make_dirs(path);
	*slash = '\0';
	int ok = make_dirs(path);
	*slash = '/';
	if (!ok || unzOpenCurrentFile(zip) != UNZ_OK)
		return 0;
	FILE *out = fopen(path, "wb");
	char buf[8192];
	int len = 0;
	ok = out != NULL;
	while (ok && (len = unzReadCurrentFile(zip, buf, sizeof buf)) > 0)
		ok = fwrite(buf, 1, len, out) == (size_t) len;
	if (out != NULL && fclose(out) != 0)
		ok = 0;
	/* Closing the entry checks its CRC. */
	return unzCloseCurrentFile(zip) == UNZ_OK && ok && len == 0;
}

static int extract(const char *zipPath, const char *destPath)
{
	unzFile zip = unzOpen64(zipPath);
	if (zip == NULL)
		return 0;
	char path[4096], name[1024];
	const char *sep = destPath[0] && destPath[strlen(destPath) - 1] == '/' ? "" : "/";
	snprintf(path, sizeof path, "%s", destPath);
	int ok = make_dirs(path);
	for (int r = unzGoToFirstFile(zip); ok && r != UNZ_END_OF_LIST_OF_FILE; r = unzGoToNextFile(zip)) {
		ok = r == UNZ_OK && unzGetCurrentFileInfo64(zip, NULL, name, sizeof name, NULL, 0, NULL, 0) == UNZ_OK
				&& snprintf(path, sizeof path, "%s%s%s", destPath, sep, name) < (int) sizeof path
				&& extract_entry(zip, path);
	}
	unzClose(zip);
	return ok;
}

static int fix_map(const char *mapPath)
{
	FILE *f = fopen(mapPath, "r+b");
	if (f == NULL)
		return 0;
	unsigned char h[SIZE_OFFSET + 8];
	int ok = fread(h, 1, sizeof h, f) == sizeof h && memcmp(h, HEADER, strlen(HEADER)) == 0
			&& fseeko(f, 0, SEEK_END) == 0;
	unsigned long long length = ok ? (unsigned long long) ftello(f) : 0, stored = 0;
	for (int i = 0; i < 8; i++)
		stored = stored << 8 | h[SIZE_OFFSET + i];
	if (ok && stored != length) {
		for (int i = 0; i < 8; i++)
			h[SIZE_OFFSET + i] = (unsigned char) (length >> (56 - 8 * i));
		ok = fseeko(f, SIZE_OFFSET, SEEK_SET) == 0 && fwrite(h + SIZE_OFFSET, 1, 8, f) == 8;
	}
	return fclose(f) == 0 && ok;
}

JNIEXPORT jboolean JNICALL Java_com_torsaria_oamdl_ZipProcessor_extractZipToPath(
		JNIEnv *env, jclass cls, jstring zipPath, jstring destPath)
{
	const char *zip = (*env)->GetStringUTFChars(env, zipPath, NULL);
	const char *dest = (*env)->GetStringUTFChars(env, destPath, NULL);
	jboolean ok = extract(zip, dest) ? JNI_TRUE : JNI_FALSE;
	(*env)->ReleaseStringUTFChars(env, zipPath, zip);
	(*env)->ReleaseStringUTFChars(env, destPath, dest);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_torsaria_oamdl_ZipProcessor_fixMapFile(
		JNIEnv *env, jclass cls, jstring mapFilePath)
{
	const char *path = (*env)->GetStringUTFChars(env, mapFilePath, NULL);
	jboolean ok = fix_map(path) ? JNI_TRUE : JNI_FALSE;
	(*env)->ReleaseStringUTFChars(env, mapFilePath, path);
	return ok;
}
