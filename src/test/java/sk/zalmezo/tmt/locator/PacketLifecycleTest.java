package sk.zalmezo.tmt.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import sk.zalmezo.tmt.HostTest;

/** Stored positions and states on their way to the server. */
public class PacketLifecycleTest extends HostTest {

    /** A state never takes the second of the state before it, nor an earlier one. */
    @Test
    public void uniqueStatusEpochs() {
        assertEquals(100, Status.createUniqueStatus(100, true, false).getEpoch());
        assertEquals(101, Status.createUniqueStatus(100, true, false).getEpoch());
        assertEquals(102, Status.createUniqueStatus(50, false, true).getEpoch());
        assertEquals(200, Status.createUniqueStatus(200, false, false).getEpoch());
    }

    /**
     * Stored rows wait for a packet; a packet takes the waiting rows up to its newest time; an
     * unconfirmed packet's rows wait again, a confirmed packet's rows are deleted.
     */
    @Test
    public void packetLifecycle() {
        new Position(1000L, 48.1, 17.1, 150, 10, 0, 5).insert();
        new Position(2000L, 48.2, 17.2, 150, 10, 0, 5).insert();
        new Status(1, true, false).insert();
        new Status(2, false, true).insert();

        Position.update(1000L, 7);
        Status.update(1, 7);
        assertEquals(List.of(2000L), times());
        assertEquals(List.of(2), epochs());
        Position.update(2000L, 8);
        Status.update(2, 8);
        assertTrue(times().isEmpty() && epochs().isEmpty());

        Position.updateClear(7);
        Status.updateClear(7);
        assertEquals(List.of(1000L), times());
        assertEquals(List.of(1), epochs());

        Position.removePacket(8);
        Status.removePacket(8);
        assertEquals(1, Position.getAllPositions().size());
        List<Status> states = Status.getAllStates();
        assertEquals(1, states.size());
        assertTrue(states.get(0).isStand() && !states.get(0).isPanic());
    }

    /** Times of the positions waiting for a packet. */
    private static List<Long> times() {
        return Position.getPositions().stream().map(Position::getTime).collect(Collectors.toList());
    }

    private static List<Integer> epochs() {
        return Status.getStates().stream().map(Status::getEpoch).collect(Collectors.toList());
    }
}
