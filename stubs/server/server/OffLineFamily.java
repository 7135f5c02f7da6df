package server;

import java.io.IOException;

import net.Packet;

/**
 * Stand-in for the game server's offline-hosting packets (high byte 0x15, the client's
 * net.lorrarix.OffLineHandler). So far: collecting the waiting offline reward (0x1508 → 0x1509),
 * from the status screen (activity.user.PlayerStatus) or the reward prompt ({@link CharacterJobs});
 * the offline screen's help, hours and going offline ({@link SystemJobs}).
 */
final class OffLineFamily implements GameServer.Family {

	public void handle(GameServer.Conn c, Packet in, Request r) throws IOException {
		switch (r.type & 0xff) {
		case 0x08:
			CharacterJobs.collectOffline(c, in, r);
			break;
		case 0x00: // help, the hours, go ({@link SystemJobs})
		case 0x02:
		case 0x04:
			SystemJobs.offline(c, in, r);
			break;
		}
	}
}
