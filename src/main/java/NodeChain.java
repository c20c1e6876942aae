/*
 * Builds a chain from track segments in the order given and tracks its two open end intersections
 * as it goes. Each segment feeds its two slots to addNode, which fills head and tail, holds any
 * third new node in pending, and turns a repeated node into a closed node. The comparison methods
 * then test chains for shared segments or for the same segment set.
 */
import java.util.Vector;

public final class NodeChain {
   private Vector nodes = new Vector();
   private Intersection head;
   private Intersection tail;
   private Intersection pending;
   private Vector closedNodes = new Vector();

   public NodeChain(TrackState first) {
      this();

      for(TrackState segment = first; segment != null; segment = segment.next) {
         this.addSegment(segment);
      }

   }

   public NodeChain(Vector segments) {
      this();

      for(int i = 0; i < segments.size(); ++i) {
         this.addSegment((TrackState)segments.elementAt(i));
      }

   }

   private void addSegment(TrackState segment) {
      this.nodes.addElement(segment);
      // Pending is cleared for each segment, so only a new node from this same segment can take
      // the place of an end it closes.
      this.pending = null;
      this.addNode(segment.getSlot(0));
      this.addNode(segment.getSlot(1));
   }

   // A node seen a second time is no longer an open end; it is recorded as closed.
   private void addNode(Intersection node) {
      // Example: segment A(n1,n2) gives head=n1 and tail=n2. Segment B(n2,n3) matches the tail, so
      // tail becomes pending (null) and n2 is closed; n3 then fills the empty tail.
      if(node == this.head || node == this.tail) {
         if(node == this.head) {
            this.head = this.pending;
         } else {
            this.tail = this.pending;
         }

         this.closedNodes.addElement(node);
      } else if(this.head == null) {
         this.head = node;
      } else if(this.tail == null) {
         this.tail = node;
      } else {
         // Both ends are already set, so this node waits; it becomes the new end if the segment's
         // other slot then closes head or tail.
         this.pending = node;
      }
   }

   public final Vector getSegments() {
      return this.nodes;
   }

   public final int getSegmentCount() {
      return this.nodes.size();
   }

   public final boolean intersects(NodeChain other) {
      for(int i = 0; i < other.nodes.size(); ++i) {
         if(this.nodes.contains(other.nodes.elementAt(i))) {
            return true;
         }
      }

      return false;
   }

   public final boolean matchesAny(Vector chains) {
      if(chains.isEmpty()) {
         return false;
      } else {
         for(int index = 0; index < chains.size(); ++index) {
            NodeChain chain = (NodeChain)chains.elementAt(index);
            int otherSize = chain.nodes.size();
            NodeChain self = this;
            NodeChain candidate = chain;
            NodeChain current = self;
            boolean sameNodes = false;
            // Chains match when their sizes are equal and every segment of the candidate is found
            // in this chain by Vector.contains.
            if(otherSize == current.nodes.size()) {
               int i = 0;

               while(true) {
                  if(i >= candidate.nodes.size()) {
                     sameNodes = true;
                     break;
                  }

                  if(!current.nodes.contains(candidate.nodes.elementAt(i))) {
                     sameNodes = false;
                     break;
                  }

                  ++i;
               }
            }

            if(sameNodes) {
               return true;
            }
         }

         return false;
      }
   }

   public NodeChain() {
   }

   public final Intersection getHead() {
      return this.head;
   }

   public final Intersection getTail() {
      return this.tail;
   }

   public final TrackState getFirstSegment() {
      // Vector.firstElement throws NoSuchElementException on an empty chain, and lastElement below
      // does the same.
      return (TrackState)this.nodes.firstElement();
   }

   public final TrackState getLastSegment() {
      return (TrackState)this.nodes.lastElement();
   }

   public final boolean hasNoEnds() {
      return this.head == null && this.tail == null;
   }

   public final Vector getClosedNodes() {
      return this.closedNodes;
   }
}
