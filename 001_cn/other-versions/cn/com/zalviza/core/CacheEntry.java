/*
 * Pairs one built packet with its timestamp while it waits in a FileCache queue.
 */
package cn.com.zalviza.core;

final class CacheEntry {
	int time;
	Packet packet;
}
