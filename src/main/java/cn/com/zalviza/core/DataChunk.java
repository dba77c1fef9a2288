package cn.com.zalviza.core;

/**
 * Pairs a packet with its ts value.
 */
final class DataChunk 
{
	int ts; // when?
	Pkt pkt; // what data
}
