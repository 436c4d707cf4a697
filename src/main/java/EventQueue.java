/**
 * Buffers coordinate events of three types in a fixed ring of 200 slots, with two ints per slot in
 * coords, shared between the enqueue methods and next() and guarded by the instance lock.
 * enqueueDown, enqueueUp and enqueueMove tag x and y with types 0, 1 and 2 and drop the event when
 * that type's flag is off or the ring is full. Because head equals tail both when empty and when
 * full, hasEvents tells the two apart. next() copies the oldest event into the public type, x and
 * y fields and returns its type, or -1 when empty; reset() discards everything pending.
 */
public final class EventQueue
{
  public byte type;
  public int x;
  public int y;
  private boolean typeZeroEnabled = true;
  private boolean typeOneEnabled = true;
  private boolean typeTwoEnabled = true;

  public boolean hasEvents = false;

  private short head = 0; private short tail = 0;
  private byte[] types;
  private int[] coords;

  public EventQueue()
  {
    this.types = new byte[200];
    this.coords = new int[400];
    this.hasEvents = false;
  }

  public final synchronized void reset() {
    this.head = this.tail;
    this.hasEvents = false;
  }

  public final synchronized int next()
  {
    if (!this.hasEvents) return -1;
    this.type = this.types[this.head];
    this.x = this.coords[(this.head << 1)];
    this.y = this.coords[((this.head << 1) + 1)];

    this.head = ((short)(this.head + 1)); if (this.head == this.types.length) this.head = 0;
    this.hasEvents = (this.head != this.tail);

    return this.type;
  }

  public final synchronized void enqueueDown(int x, int y) {
    if (!this.typeZeroEnabled) return;
    enqueue((byte)0, x, y);
  }

  public final synchronized void enqueueUp(int x, int y) {
    if (!this.typeOneEnabled) return;
    enqueue((byte)1, x, y);
  }

  public final synchronized void enqueueMove(int x, int y) {
    if (!this.typeTwoEnabled) return;
    enqueue((byte)2, x, y);
  }

  private void enqueue(byte type, int x, int y) {
    if (this.hasEvents && this.tail == this.head) return;
    this.types[this.tail] = type;
    this.coords[(this.tail << 1)] = x;
    this.coords[((this.tail << 1) + 1)] = y;

    this.tail = ((short)(this.tail + 1)); if (this.tail == this.types.length) this.tail = 0;
    this.hasEvents = true;
  }
}
