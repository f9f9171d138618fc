/*
 * Runs a three-round battle on an 800 by 600 field between the built robot and a sample robot in a
 * real Robocode engine, then checks the results and what the robot printed. It first lays out a
 * temporary Robocode home, copying the compiled rh classes and the samples jar into robots/ so
 * that the engine's local repository finds both. A listener collects the robot's output each turn
 * and the sorted results at the end, and both are read only after runBattle returns.
 */
package rh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Real battles in Robocode's engine, with a Robocode home that holds the built robot and the
 * samples jar in robots/, as a user's does.
 */
class BattleTest {

	@Test
	void intraBeatsASampleThatFires(@TempDir Path home) throws Exception {
		Path robots = Files.createDirectories(home.resolve("robots"));
		// The root of the compiled classes, found from where Intra was loaded; relativizing
		// against it keeps the rh/ package path under robots/.
		Path classes = Paths.get(Intra.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (Stream<Path> files = Files.walk(classes.resolve("rh"))) {
			// Files.walk lists a directory before its entries, so copying rh itself first makes
			// the empty directory its class files then go into.
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, robots.resolve(classes.relativize(f).toString()));
		}
		Path samples = Paths.get(Class.forName("sample.Walls").getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.copy(samples, robots.resolve(samples.getFileName()));

		StringBuilder console = new StringBuilder();
		// A one-cell array, because the anonymous listener can only capture effectively final
		// locals yet must hand back the results.
		BattleResults[][] results = new BattleResults[1][];
		RobocodeEngine.setLogMessagesEnabled(false);
		RobocodeEngine engine = new RobocodeEngine(home.toFile());
		engine.addBattleListener(new BattleAdaptor() {
			@Override
			public void onTurnEnded(TurnEndedEvent e) {
				for (IRobotSnapshot r : e.getTurnSnapshot().getRobots())
					if (r.getName().startsWith("rh.Intra"))
						console.append(r.getOutputStreamSnapshot());
			}

			@Override
			public void onBattleCompleted(BattleCompletedEvent e) {
				results[0] = e.getSortedResults();
			}
		});
		// The true argument makes runBattle wait until the battle is over, so results[0] is set
		// before it is read.
		engine.runBattle(new BattleSpecification(3, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository("rh.Intra*,sample.Walls")), true);
		engine.close();

		BattleResults winner = results[0][0];
		assertEquals("rh.Intra*", winner.getTeamLeaderName());
		assertTrue(winner.getFirsts() >= 2, "rounds won: " + winner.getFirsts());
		assertTrue(winner.getBulletDamage() > 0);
		String out = console.toString();
		assertTrue(out.contains("KNN Gun Scoreish"), out);
		assertTrue(out.contains("Freq Uses"), out);
		assertTrue(out.contains("golden shades found"), out);
		assertFalse(out.contains("Exception"), out);
	}
}
