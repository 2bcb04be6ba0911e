/*
 * Stand-in for the gateway device's own native library "bundle" (libbundle.so), which is not
 * part of this project. It holds every native method of the six device service classes of
 * 001_deviceservice. Each answers JSON text, {"Result":0,...} made from its arguments, from
 * what earlier calls set, or from this machine's own interfaces, /proc and environment, and
 * {"Result":-1} for an argument it does not know. No radio, port or USB device is driven:
 * a USB handle is a loopback buffer, and an L2TP tunnel is only kept in memory.
 */
#include <jni.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <arpa/inet.h>
#include <linux/if_link.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <unistd.h>

#define JNI(type, cls, name) JNIEXPORT type JNICALL \
	Java_com_evlevio_smartgateway_deviceservice_##cls##_##name
#define MAXDEV 64
#define MAXTUNNEL 16
#define MAXSUBNET 8
#define MAXREG 16
#define MAXLOCK 32
#define MAXHANDLE 8
#define USBBUF 4096

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- the JSON answer ---- */
struct out { char s[8192]; size_t n; };

static void add(struct out *o, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	if (o->n < sizeof o->s)
		o->n += vsnprintf(o->s + o->n, sizeof o->s - o->n, fmt, ap);
	va_end(ap);
	if (o->n >= sizeof o->s)
		o->n = sizeof o->s - 1;
}

static void addstr(struct out *o, const char *s)
{
	add(o, "\"");
	for (; *s; s++) {
		if (*s == '"' || *s == '\\')
			add(o, "\\%c", *s);
		else if ((unsigned char)*s < 0x20)
			add(o, "\\u%04x", *s);
		else
			add(o, "%c", *s);
	}
	add(o, "\"");
}

static const char *yes(int b) { return b ? "true" : "false"; }

static jstring answer(JNIEnv *env, struct out *o)
{
	add(o, "}");
	return (*env)->NewStringUTF(env, o->s);
}

static jstring fail(JNIEnv *env)
{
	return (*env)->NewStringUTF(env, "{\"Result\":-1}");
}

/* Copies a Java string into dst; 0 when it is null, empty or too long. */
static int jstr(JNIEnv *env, jstring js, char *dst, size_t n)
{
	if (js == NULL)
		return 0;
	const char *s = (*env)->GetStringUTFChars(env, js, NULL);
	size_t len = strlen(s);
	int ok = len > 0 && len < n;
	if (ok)
		memcpy(dst, s, len + 1);
	(*env)->ReleaseStringUTFChars(env, js, s);
	return ok;
}

/* ---- WLAN ---- */
static int ssid_on[5];

JNI(jstring, wlanservice_CtWlanServiceImp, wlanSetStateJni)(JNIEnv *env, jobject self,
		jint ssidIndex, jboolean enable)
{
	struct out o = { .n = 0 };
	if (ssidIndex < 1 || ssidIndex > 4)
		return fail(env);
	pthread_mutex_lock(&lock);
	ssid_on[ssidIndex] = enable;
	pthread_mutex_unlock(&lock);
	add(&o, "{\"Result\":0,\"SSIDIndex\":%d,\"Enable\":%s", ssidIndex, yes(enable));
	return answer(env, &o);
}

/* ---- LAN ---- */
struct dev { char mac[18]; int internet, storage, us, ds; };
static struct dev devs[MAXDEV];
static int ndevs;
static int stats_on;

static int is_mac(const char *m)
{
	for (int i = 0; i < 17; i++)
		if (i % 3 == 2 ? m[i] != ':' : !isxdigit((unsigned char)m[i]))
			return 0;
	return m[17] == 0;
}

/* The device entry of a MAC, made on first use when create is set; call with the lock held. */
static struct dev *find_dev(const char *mac, int create)
{
	for (int i = 0; i < ndevs; i++)
		if (strcasecmp(devs[i].mac, mac) == 0)
			return &devs[i];
	if (!create || ndevs == MAXDEV)
		return NULL;
	struct dev *d = &devs[ndevs++];
	strcpy(d->mac, mac);
	d->internet = d->storage = 1;
	d->us = d->ds = -1;
	return d;
}

static jstring blacklist(JNIEnv *env, int storage)
{
	struct out o = { .n = 0 };
	add(&o, "{\"Result\":0,\"MACList\":[");
	pthread_mutex_lock(&lock);
	for (int i = 0, first = 1; i < ndevs; i++)
		if (!(storage ? devs[i].storage : devs[i].internet)) {
			add(&o, first ? "" : ",");
			addstr(&o, devs[i].mac);
			first = 0;
		}
	pthread_mutex_unlock(&lock);
	add(&o, "]");
	return answer(env, &o);
}

JNI(jstring, lanservice_CtLanServiceImp, lanGetNetInfoJni)(JNIEnv *env, jobject self)
{
	struct out o = { .n = 0 };
	struct ifaddrs *ifs;
	char ip[INET_ADDRSTRLEN], mask[INET_ADDRSTRLEN];
	if (getifaddrs(&ifs) != 0)
		return fail(env);
	add(&o, "{\"Result\":0,\"NetInfo\":[");
	for (struct ifaddrs *i = ifs, *first = ifs; i; i = i->ifa_next) {
		if (!i->ifa_addr || i->ifa_addr->sa_family != AF_INET)
			continue;
		inet_ntop(AF_INET, &((struct sockaddr_in *)i->ifa_addr)->sin_addr, ip, sizeof ip);
		inet_ntop(AF_INET, &((struct sockaddr_in *)i->ifa_netmask)->sin_addr, mask, sizeof mask);
		add(&o, "%s{\"Name\":", first ? "" : ",");
		addstr(&o, i->ifa_name);
		add(&o, ",\"IPAddr\":\"%s\",\"Mask\":\"%s\"}", ip, mask);
		first = NULL;
	}
	freeifaddrs(ifs);
	add(&o, "]");
	return answer(env, &o);
}

JNI(jstring, lanservice_CtLanServiceImp, lanSetDevAccessPermissionJni)(JNIEnv *env,
		jobject self, jstring macAddr, jboolean internet, jboolean storage)
{
	struct out o = { .n = 0 };
	char mac[18];
	if (!jstr(env, macAddr, mac, sizeof mac) || !is_mac(mac))
		return fail(env);
	pthread_mutex_lock(&lock);
	struct dev *d = find_dev(mac, 1);
	if (d) {
		d->internet = internet;
		d->storage = storage;
	}
	pthread_mutex_unlock(&lock);
	if (!d)
		return fail(env);
	add(&o, "{\"Result\":0,\"MAC\":\"%s\",\"Internet\":%s,\"Storage\":%s", mac, yes(internet),
			yes(storage));
	return answer(env, &o);
}

JNI(jstring, lanservice_CtLanServiceImp, lanGetDevInternetAccessBlacklistJni)(JNIEnv *env,
		jobject self)
{
	return blacklist(env, 0);
}

JNI(jstring, lanservice_CtLanServiceImp, lanGetDevStorageAccessBlacklistJni)(JNIEnv *env,
		jobject self)
{
	return blacklist(env, 1);
}

/* No traffic passes through this stand-in, so a device's current bandwidth is 0. */
JNI(jstring, lanservice_CtLanServiceImp, lanGetDevBandwidthJni)(JNIEnv *env, jobject self,
		jstring macAddr)
{
	struct out o = { .n = 0 };
	char mac[18];
	if (!jstr(env, macAddr, mac, sizeof mac) || !is_mac(mac))
		return fail(env);
	add(&o, "{\"Result\":0,\"MAC\":\"%s\",\"UsBandwidth\":0,\"DsBandwidth\":0", mac);
	return answer(env, &o);
}

static jstring max_bandwidth(JNIEnv *env, jstring macAddr, int set, int us, int ds)
{
	struct out o = { .n = 0 };
	char mac[18];
	if (!jstr(env, macAddr, mac, sizeof mac) || !is_mac(mac) || us < 0 || ds < 0)
		return fail(env);
	pthread_mutex_lock(&lock);
	struct dev *d = find_dev(mac, set);
	if (d && set) {
		d->us = us;
		d->ds = ds;
	}
	if (d && d->us >= 0)
		add(&o, "{\"Result\":0,\"MAC\":\"%s\",\"UsBandwidth\":%d,\"DsBandwidth\":%d", mac,
				d->us, d->ds);
	pthread_mutex_unlock(&lock);
	return o.n ? answer(env, &o) : fail(env);
}

JNI(jstring, lanservice_CtLanServiceImp, lanSetDevMaxBandwidthJni)(JNIEnv *env, jobject self,
		jstring macAddr, jint usBandwidth, jint dsBandwidth)
{
	return max_bandwidth(env, macAddr, 1, usBandwidth, dsBandwidth);
}

JNI(jstring, lanservice_CtLanServiceImp, lanGetDevMaxBandwidthJni)(JNIEnv *env, jobject self,
		jstring macAddr)
{
	return max_bandwidth(env, macAddr, 0, 0, 0);
}

/* Port status (stats == 0) or byte counters (stats == 1) of this machine's interfaces. */
static jstring links(JNIEnv *env, int stats)
{
	struct out o = { .n = 0 };
	struct ifaddrs *ifs;
	if (getifaddrs(&ifs) != 0)
		return fail(env);
	add(&o, stats ? "{\"Result\":0,\"IfStats\":[" : "{\"Result\":0,\"Ports\":[");
	for (struct ifaddrs *i = ifs, *first = ifs; i; i = i->ifa_next) {
		if (!i->ifa_addr || i->ifa_addr->sa_family != AF_PACKET || !i->ifa_data)
			continue;
		struct rtnl_link_stats *s = i->ifa_data;
		add(&o, "%s{\"Name\":", first ? "" : ",");
		addstr(&o, i->ifa_name);
		if (stats)
			add(&o, ",\"RxBytes\":%u,\"TxBytes\":%u}", s->rx_bytes, s->tx_bytes);
		else
			add(&o, ",\"Status\":\"%s\"}",
					(i->ifa_flags & IFF_UP) && (i->ifa_flags & IFF_RUNNING) ? "Up" : "Down");
		first = NULL;
	}
	freeifaddrs(ifs);
	add(&o, "]");
	return answer(env, &o);
}

JNI(jstring, lanservice_CtLanServiceImp, lanGetPortStatusJni)(JNIEnv *env, jobject self)
{
	return links(env, 0);
}

JNI(jstring, lanservice_CtLanServiceImp, lanSetDevStatsStatusJni)(JNIEnv *env, jobject self,
		jboolean enable)
{
	struct out o = { .n = 0 };
	pthread_mutex_lock(&lock);
	stats_on = enable;
	pthread_mutex_unlock(&lock);
	add(&o, "{\"Result\":0,\"Enable\":%s", yes(enable));
	return answer(env, &o);
}

/* ---- WAN ---- */
struct tunnel { char alias[16], server[64], account[64], subnet[MAXSUBNET][48]; int used, nsub; };
static struct tunnel tunnels[MAXTUNNEL];
static int tunnel_count;

static jstring env_value(JNIEnv *env, const char *var, const char *key)
{
	struct out o = { .n = 0 };
	const char *v = getenv(var);
	if (!v)
		return fail(env);
	add(&o, "{\"Result\":0,\"%s\":", key);
	addstr(&o, v);
	return answer(env, &o);
}

JNI(jstring, wanservice_CtWanServiceImp, wanGetIfStatsJni)(JNIEnv *env, jobject self)
{
	return links(env, 1);
}

JNI(jstring, wanservice_CtWanServiceImp, wanGetPppoeAccountJni)(JNIEnv *env, jobject self)
{
	return env_value(env, "PPPOE_ACCOUNT", "Account");
}

JNI(jstring, wanservice_CtWanServiceImp, wanCreateL2tpTunnelJni)(JNIEnv *env, jobject self,
		jstring serverIp, jstring account, jstring passwd)
{
	struct out o = { .n = 0 };
	char server[64], user[64], pass[64];
	if (!jstr(env, serverIp, server, sizeof server) || !jstr(env, account, user, sizeof user)
			|| !jstr(env, passwd, pass, sizeof pass))
		return fail(env);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAXTUNNEL; i++)
		if (!tunnels[i].used) {
			struct tunnel *t = &tunnels[i];
			memset(t, 0, sizeof *t);
			t->used = 1;
			snprintf(t->alias, sizeof t->alias, "l2tp%d", ++tunnel_count);
			strcpy(t->server, server);
			strcpy(t->account, user);
			add(&o, "{\"Result\":0,\"TunnelAlias\":\"%s\"", t->alias);
			break;
		}
	pthread_mutex_unlock(&lock);
	return o.n ? answer(env, &o) : fail(env);
}

/* The tunnel of an alias; call with the lock held. */
static struct tunnel *find_tunnel(JNIEnv *env, jstring tunnelAlias)
{
	char alias[16];
	if (!jstr(env, tunnelAlias, alias, sizeof alias))
		return NULL;
	for (int i = 0; i < MAXTUNNEL; i++)
		if (tunnels[i].used && strcmp(tunnels[i].alias, alias) == 0)
			return &tunnels[i];
	return NULL;
}

static void tunnel_status(struct out *o, struct tunnel *t)
{
	add(o, "{\"Result\":0,\"TunnelAlias\":\"%s\",\"ServerIp\":", t->alias);
	addstr(o, t->server);
	add(o, ",\"Account\":");
	addstr(o, t->account);
	add(o, ",\"Subnets\":[");
	for (int i = 0; i < t->nsub; i++) {
		add(o, i ? "," : "");
		addstr(o, t->subnet[i]);
	}
	add(o, "]");
}

JNI(jstring, wanservice_CtWanServiceImp, wanRemoveL2tpTunnelJni)(JNIEnv *env, jobject self,
		jstring tunnelAlias)
{
	struct out o = { .n = 0 };
	pthread_mutex_lock(&lock);
	struct tunnel *t = find_tunnel(env, tunnelAlias);
	if (t) {
		t->used = 0;
		add(&o, "{\"Result\":0,\"TunnelAlias\":\"%s\"", t->alias);
	}
	pthread_mutex_unlock(&lock);
	return t ? answer(env, &o) : fail(env);
}

/* Adds (attach) or drops (detach) the given subnets, and answers the tunnel's status. */
static jstring subnets(JNIEnv *env, jstring tunnelAlias, jobjectArray subnetAddr, int attach)
{
	struct out o = { .n = 0 };
	if (subnetAddr == NULL)
		return fail(env);
	pthread_mutex_lock(&lock);
	struct tunnel *t = find_tunnel(env, tunnelAlias);
	int n = (*env)->GetArrayLength(env, subnetAddr);
	for (int k = 0; t && k < n; k++) {
		char net[48];
		jstring js = (*env)->GetObjectArrayElement(env, subnetAddr, k);
		int ok = jstr(env, js, net, sizeof net), at = -1;
		for (int i = 0; ok && i < t->nsub; i++)
			if (strcmp(t->subnet[i], net) == 0)
				at = i;
		if (ok && attach && at < 0 && t->nsub < MAXSUBNET)
			strcpy(t->subnet[t->nsub++], net);
		else if (ok && !attach && at >= 0)
			memmove(t->subnet[at], t->subnet[--t->nsub], sizeof t->subnet[at]);
	}
	if (t)
		tunnel_status(&o, t);
	pthread_mutex_unlock(&lock);
	return t ? answer(env, &o) : fail(env);
}

JNI(jstring, wanservice_CtWanServiceImp, wanAttachL2tpTunnelJni)(JNIEnv *env, jobject self,
		jstring tunnelAlias, jobjectArray subnetAddr)
{
	return subnets(env, tunnelAlias, subnetAddr, 1);
}

JNI(jstring, wanservice_CtWanServiceImp, wanDetachL2tpTunnelJni)(JNIEnv *env, jobject self,
		jstring tunnelAlias, jobjectArray subnetAddr)
{
	return subnets(env, tunnelAlias, subnetAddr, 0);
}

JNI(jstring, wanservice_CtWanServiceImp, wanGetL2tpTunnelStatusJni)(JNIEnv *env, jobject self,
		jstring tunnelAlias)
{
	struct out o = { .n = 0 };
	pthread_mutex_lock(&lock);
	struct tunnel *t = find_tunnel(env, tunnelAlias);
	if (t)
		tunnel_status(&o, t);
	pthread_mutex_unlock(&lock);
	return t ? answer(env, &o) : fail(env);
}

/* ---- USB ---- */
struct reg { char name[256]; int types; };
static struct reg regs[MAXREG];
static int locks[MAXLOCK], nlocks;
struct handle {
	int used, devId, n;
	int baud, parity, dataBit, stopBit, hw, sw;
	unsigned char data[USBBUF];
};
static struct handle handles[MAXHANDLE];

/* The open handle of a number (the index plus 1); call with the lock held. */
static struct handle *find_handle(int h)
{
	return h >= 1 && h <= MAXHANDLE && handles[h - 1].used ? &handles[h - 1] : NULL;
}

JNI(jstring, usbservice_CtUsbServiceImp, usbRegisterJni)(JNIEnv *env, jobject self,
		jstring bundleName, jint devTypes)
{
	struct out o = { .n = 0 };
	char name[256];
	if (!jstr(env, bundleName, name, sizeof name))
		return fail(env);
	pthread_mutex_lock(&lock);
	struct reg *r = NULL;
	for (int i = 0; i < MAXREG; i++)
		if (regs[i].name[0] ? strcmp(regs[i].name, name) == 0 : !r)
			r = &regs[i];
	if (r) {
		strcpy(r->name, name);
		r->types = devTypes;
		add(&o, "{\"Result\":0,\"BundleName\":");
		addstr(&o, name);
		add(&o, ",\"DevTypes\":%d", devTypes);
	}
	pthread_mutex_unlock(&lock);
	return r ? answer(env, &o) : fail(env);
}

JNI(jstring, usbservice_CtUsbServiceImp, usbUnregisterJni)(JNIEnv *env, jobject self,
		jstring bundleName)
{
	struct out o = { .n = 0 };
	char name[256];
	if (!jstr(env, bundleName, name, sizeof name))
		return fail(env);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < MAXREG; i++)
		if (strcmp(regs[i].name, name) == 0) {
			regs[i].name[0] = 0;
			add(&o, "{\"Result\":0,\"BundleName\":");
			addstr(&o, name);
		}
	pthread_mutex_unlock(&lock);
	return o.n ? answer(env, &o) : fail(env);
}

/* Locks (lock == 1) or unlocks a device id: -1 when it is already in that state. */
static jstring usb_lock(JNIEnv *env, int devId, int lock_it)
{
	struct out o = { .n = 0 };
	int at = -1;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < nlocks; i++)
		if (locks[i] == devId)
			at = i;
	if (lock_it && at < 0 && nlocks < MAXLOCK)
		locks[nlocks++] = devId;
	else if (!lock_it && at >= 0)
		locks[at] = locks[--nlocks];
	else
		at = -2;
	pthread_mutex_unlock(&lock);
	if (at == -2)
		return fail(env);
	add(&o, "{\"Result\":0,\"DevId\":%d,\"Locked\":%s", devId, yes(lock_it));
	return answer(env, &o);
}

JNI(jstring, usbservice_CtUsbServiceImp, usbLockJni)(JNIEnv *env, jobject self, jint devId)
{
	return usb_lock(env, devId, 1);
}

JNI(jstring, usbservice_CtUsbServiceImp, usbUnlockJni)(JNIEnv *env, jobject self, jint devId)
{
	return usb_lock(env, devId, 0);
}

JNI(jstring, usbservice_CtUsbServiceImp, usbOpenJni)(JNIEnv *env, jobject self, jint devId)
{
	struct out o = { .n = 0 };
	pthread_mutex_lock(&lock);
	for (int i = 0; devId >= 0 && i < MAXHANDLE; i++)
		if (!handles[i].used) {
			memset(&handles[i], 0, sizeof handles[i]);
			handles[i].used = 1;
			handles[i].devId = devId;
			add(&o, "{\"Result\":0,\"DevId\":%d,\"Handle\":%d", devId, i + 1);
			break;
		}
	pthread_mutex_unlock(&lock);
	return o.n ? answer(env, &o) : fail(env);
}

JNI(jboolean, usbservice_CtUsbServiceImp, usbDataAvailableJni)(JNIEnv *env, jobject self,
		jint handle)
{
	pthread_mutex_lock(&lock);
	struct handle *h = find_handle(handle);
	jboolean available = h && h->n > 0;
	pthread_mutex_unlock(&lock);
	return available;
}

static int in_array(JNIEnv *env, jbyteArray buffer, int offset, int size)
{
	return buffer && offset >= 0 && size >= 0
			&& offset + size <= (*env)->GetArrayLength(env, buffer);
}

/* Reading does not wait for data, since nothing but usbWrite fills the loopback. */
JNI(jstring, usbservice_CtUsbServiceImp, usbReadJni)(JNIEnv *env, jobject self, jint handle,
		jbyteArray buffer, jint offset, jint size, jint timeout)
{
	struct out o = { .n = 0 };
	if (!in_array(env, buffer, offset, size))
		return fail(env);
	pthread_mutex_lock(&lock);
	struct handle *h = find_handle(handle);
	if (h) {
		int count = size < h->n ? size : h->n;
		(*env)->SetByteArrayRegion(env, buffer, offset, count, (jbyte *)h->data);
		memmove(h->data, h->data + count, h->n - count);
		h->n -= count;
		add(&o, "{\"Result\":0,\"Handle\":%d,\"Length\":%d", handle, count);
	}
	pthread_mutex_unlock(&lock);
	return h ? answer(env, &o) : fail(env);
}

JNI(jstring, usbservice_CtUsbServiceImp, usbWriteJni)(JNIEnv *env, jobject self, jint handle,
		jbyteArray buffer, jint offset, jint size)
{
	struct out o = { .n = 0 };
	if (!in_array(env, buffer, offset, size))
		return fail(env);
	pthread_mutex_lock(&lock);
	struct handle *h = find_handle(handle);
	if (h && h->n + size <= USBBUF) {
		(*env)->GetByteArrayRegion(env, buffer, offset, size, (jbyte *)h->data + h->n);
		h->n += size;
		add(&o, "{\"Result\":0,\"Handle\":%d,\"Length\":%d", handle, size);
	}
	pthread_mutex_unlock(&lock);
	return o.n ? answer(env, &o) : fail(env);
}

JNI(jstring, usbservice_CtUsbServiceImp, usbSetSerialJni)(JNIEnv *env, jobject self,
		jint handle, jint baudRate, jint parity, jint dataBit, jint stopBit,
		jboolean hwFlowCtrl, jboolean swFlowCtrl)
{
	struct out o = { .n = 0 };
	pthread_mutex_lock(&lock);
	struct handle *h = find_handle(handle);
	if (h) {
		h->baud = baudRate;
		h->parity = parity;
		h->dataBit = dataBit;
		h->stopBit = stopBit;
		h->hw = hwFlowCtrl;
		h->sw = swFlowCtrl;
		add(&o, "{\"Result\":0,\"Handle\":%d,\"BaudRate\":%d,\"Parity\":%d,\"DataBit\":%d,"
				"\"StopBit\":%d,\"HwFlowCtrl\":%s,\"SwFlowCtrl\":%s", handle, h->baud,
				h->parity, h->dataBit, h->stopBit, yes(h->hw), yes(h->sw));
	}
	pthread_mutex_unlock(&lock);
	return h ? answer(env, &o) : fail(env);
}

JNI(jstring, usbservice_CtUsbServiceImp, usbCloseJni)(JNIEnv *env, jobject self, jint handle)
{
	struct out o = { .n = 0 };
	pthread_mutex_lock(&lock);
	struct handle *h = find_handle(handle);
	if (h)
		h->used = 0;
	pthread_mutex_unlock(&lock);
	if (!h)
		return fail(env);
	add(&o, "{\"Result\":0,\"Handle\":%d", handle);
	return answer(env, &o);
}

/* ---- System ---- */
static int cpu_times(unsigned long long *busy, unsigned long long *total)
{
	unsigned long long v[8] = { 0 };
	FILE *f = fopen("/proc/stat", "r");
	if (!f)
		return 0;
	int n = fscanf(f, "cpu %llu %llu %llu %llu %llu %llu %llu %llu", &v[0], &v[1], &v[2],
			&v[3], &v[4], &v[5], &v[6], &v[7]);
	fclose(f);
	*total = 0;
	for (int i = 0; i < 8; i++)
		*total += v[i];
	*busy = *total - v[3] - v[4];
	return n >= 4;
}

/* CPU use over 100 ms, in percent. */
JNI(jstring, sysservice_CtSysServiceImp, sysGetCpuUsageJni)(JNIEnv *env, jobject self)
{
	struct out o = { .n = 0 };
	unsigned long long b0, t0, b1, t1;
	if (!cpu_times(&b0, &t0) || (usleep(100000), !cpu_times(&b1, &t1)))
		return fail(env);
	add(&o, "{\"Result\":0,\"CpuUsage\":%llu", t1 > t0 ? 100 * (b1 - b0) / (t1 - t0) : 0);
	return answer(env, &o);
}

JNI(jstring, sysservice_CtSysServiceImp, sysGetMemUsageJni)(JNIEnv *env, jobject self)
{
	struct out o = { .n = 0 };
	char line[256];
	unsigned long long total = 0, avail = 0;
	FILE *f = fopen("/proc/meminfo", "r");
	if (!f)
		return fail(env);
	while (fgets(line, sizeof line, f)) {
		sscanf(line, "MemTotal: %llu", &total);
		sscanf(line, "MemAvailable: %llu", &avail);
	}
	fclose(f);
	if (total == 0)
		return fail(env);
	add(&o, "{\"Result\":0,\"MemTotal\":%llu,\"MemFree\":%llu,\"MemUsage\":%llu", total, avail,
			100 * (total - avail) / total);
	return answer(env, &o);
}

JNI(jstring, sysservice_CtSysServiceImp, sysGetIpAddrJni)(JNIEnv *env, jobject self)
{
	struct out o = { .n = 0 };
	struct ifaddrs *ifs;
	char ip[INET_ADDRSTRLEN];
	if (getifaddrs(&ifs) != 0)
		return fail(env);
	for (struct ifaddrs *i = ifs; i && !o.n; i = i->ifa_next)
		if (i->ifa_addr && i->ifa_addr->sa_family == AF_INET && !(i->ifa_flags & IFF_LOOPBACK)) {
			inet_ntop(AF_INET, &((struct sockaddr_in *)i->ifa_addr)->sin_addr, ip, sizeof ip);
			add(&o, "{\"Result\":0,\"IPAddr\":\"%s\"", ip);
		}
	freeifaddrs(ifs);
	return o.n ? answer(env, &o) : fail(env);
}

JNI(jstring, sysservice_CtSysServiceImp, sysGetLoidJni)(JNIEnv *env, jobject self)
{
	return env_value(env, "LOID", "LOID");
}

/* ---- Events ---- */
JNI(jstring, eventservice_CtEventServiceImp, eventInformJni)(JNIEnv *env, jobject self,
		jstring bundleName, jstring event)
{
	struct out o = { .n = 0 };
	char name[256], text[4096];
	if (!jstr(env, bundleName, name, sizeof name) || !jstr(env, event, text, sizeof text))
		return fail(env);
	printf("event from %s: %s\n", name, text);
	fflush(stdout);
	add(&o, "{\"Result\":0,\"BundleName\":");
	addstr(&o, name);
	add(&o, ",\"Event\":");
	addstr(&o, text);
	return answer(env, &o);
}
