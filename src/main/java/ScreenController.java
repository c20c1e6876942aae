/*
 * Game state in which the player picks a target hex for the piece from navigator.getRobber, or
 * from getPirate when reverse is chosen, then a player to take from. state selects the phase.
 * Phase 0 is an option menu, shown only when the board has a pirate, and phase 1 moves a cursor
 * over hexes with the candidates in pages. Phase 2 picks among opponent pieces around the chosen
 * hex, and phase 3 is a notice when no hex qualifies. setState builds each phase's menus, lists
 * and highlights, and handleInput reads KeyInput and sends the choice through GameFlow.
 */
import java.util.Vector;

public final class ScreenController extends GameState3 {
    private final Board2 navigator;
    private final BoardCanvas view;
    /**
     * Candidate hexes for the current target, from the water or land search depending on reverse.
     */
    private Vector pages;
    private int state;
    private Hex current;
    /**
     * links holds opponent Intersections and items holds opponent TrackStates around the chosen
     * hex; reverse decides which of the two is used.
     */
    private Vector links;
    private Intersection currentLink;
    private Vector items;
    private TrackState currentItem;
    private ListPanel2 dialog;
    private ListPanel2 menu;
    private MenuItem2 menuItem;
    /**
     * True when the second menu entry was chosen; switches the later phases between the pirate and
     * robber variants.
     */
    private boolean reverse;

    public ScreenController(Entity entity) {
        super(entity, true);
        this.current = null;
        this.view = GameFlow.getRenderer();
        this.navigator = GameFlow.getGame().getBoard();
        // With a pirate on the board the player chooses through the menu first; otherwise cursor
        // mode starts at once. The state 0 menu is built only when onEnter runs.
        this.state = (this.navigator.getPirate() != null) ? 0 : 1;
        if (this.state == 1) {
            this.onEnter();
        }
    }

    public final void onEnter() {
        // Applies the stored state through setState again, so its lists and highlights are rebuilt
        // each time the state is entered.
        this.setState(this.state);
    }

    public final void handleInput() {
        final PlayerController controller = GameFlow.getCache();
        switch (this.state) {
            case 0: {
                // handleInput returns true once an entry is chosen; choosing menuItem, the second
                // entry, sets reverse.
                if (this.menu.handleInput(false)) {
                    this.reverse = (this.menu.getSelectedItem() == this.menuItem);
                    this.menu.hide();
                    this.menu = null;
                    this.menuItem = null;
                    this.setState(1);
                    return;
                }
                break;
            }
            case 1: {
                // Confirm is the fire action (slot 4) or raw key -6 (slot 9).
                if (KeyInput.isJustPressed(4) || KeyInput.isJustPressed(9)) {
                    // Only hexes in pages are accepted; any other hex shows a notice whose text
                    // depends on reverse.
                    if (this.pages.contains(this.current)) {
                        // The hex is sent before the victim is chosen, and this state passes
                        // itself to GameFlow.queueStepFirst. State 2 is stored directly, so its
                        // lists are built only when onEnter applies it through setState.
                        GameFlow.sendTargetPacket(this.player, this.current, this.reverse);
                        GameFlow.queueStepFirst(this);
                        this.state = 2;
                        this.openMenu();
                        return;
                    }
                    if (this.reverse) {
                        CatanCanvas.showDialog(Strings.getString(206), Strings.getString(207));
                        return;
                    }
                    CatanCanvas.showDialog(Strings.getString(61), Strings.getString(208));
                    return;
                }
                else {
                    final Hex nextCell;
                    // nextCell returns the same hex when there is no move, which leaves the view
                    // untouched.
                    if ((nextCell = controller.nextCell(this.current)) != this.current) {
                        this.current = nextCell;
                        this.view.centerOnTile(this.current);
                        // The first argument is 0 on a candidate hex and 2 elsewhere, as in
                        // setState(1).
                        CatanCanvas.setStates(this.pages.contains(this.current) ? 0 : 2, -1);
                        return;
                    }
                    return;
                }
            }
            case 2: {
                // With nothing to take from, the phase closes without sending a victim.
                if ((this.links == null || this.links.isEmpty()) && (this.items == null || this.items.isEmpty())) {
                    this.openMenu();
                    return;
                }
                if (this.reverse) {
                    boolean singlePlayer;
                    int i;
                    // A single candidate, or a list whose neighbouring entries all share one
                    // owner, needs no choice. Example: owners A, A, A sends A at once, while
                    // owners A, A, B waits for the player.
                    if (this.items.size() == 1) {
                        singlePlayer = true;
                    }
                    else {
                        boolean b;
                        TrackState trackState;
                        TrackState trackState2;
                        if (this.items.size() > 1) {
                            b = true;
                            for (i = 1; i < this.items.size(); ++i) {
                                trackState = (TrackState)this.items.elementAt(i - 1);
                                if ((trackState2 = (TrackState)this.items.elementAt(i)).getOwner() != trackState.getOwner()) {
                                    b = false;
                                    break;
                                }
                            }
                            singlePlayer = b;
                        }
                        else {
                            singlePlayer = false;
                        }
                    }
                    if (singlePlayer) {
                        this.view.clearSelection();
                        final TrackState trackState2;
                        GameFlow.sendRandomTargets(this.player, (trackState2 = (TrackState)this.items.elementAt(0)).getOwner());
                        this.openMenu();
                        return;
                    }
                    // Otherwise confirm sends the owner of the selected entry.
                    if (KeyInput.isJustPressed(4) || KeyInput.isJustPressed(9)) {
                        this.view.clearSelection();
                        GameFlow.sendRandomTargets(this.player, this.currentItem.getOwner());
                        this.openMenu();
                        return;
                    }
                    final TrackState nearestEdgeInDirection2;
                    // nearestEdgeInDirection returns the same entry when no move was made; a
                    // change moves both the camera and the selection.
                    if ((nearestEdgeInDirection2 = controller.nearestEdgeInDirection(this.items, this.currentItem)) != this.currentItem) {
                        this.currentItem = nearestEdgeInDirection2;
                        this.view.centerOnEdge(nearestEdgeInDirection2);
                        this.view.setSelection(nearestEdgeInDirection2, this.player.getId());
                        return;
                    }
                }
                else {
                    // Same decision as the reverse branch, over Intersections and their getPlayer
                    // owners.
                    boolean singlePlayer;
                    int i;
                    if (this.links.size() == 1) {
                        singlePlayer = true;
                    }
                    else {
                        boolean b;
                        Intersection intersection;
                        Intersection intersection2;
                        if (this.links.size() > 1) {
                            b = true;
                            for (i = 1; i < this.links.size(); ++i) {
                                intersection = (Intersection)this.links.elementAt(i - 1);
                                if ((intersection2 = (Intersection)this.links.elementAt(i)).getPlayer() != intersection.getPlayer()) {
                                    b = false;
                                    break;
                                }
                            }
                            singlePlayer = b;
                        }
                        else {
                            singlePlayer = false;
                        }
                    }
                    if (singlePlayer) {
                        this.view.clearSelection();
                        final Intersection intersection2;
                        GameFlow.sendRandomTargets(this.player, (intersection2 = (Intersection)this.links.elementAt(0)).getPlayer());
                        this.openMenu();
                        return;
                    }
                    if (KeyInput.isJustPressed(4) || KeyInput.isJustPressed(9)) {
                        this.view.clearSelection();
                        GameFlow.sendRandomTargets(this.player, this.currentLink.getPlayer());
                        this.openMenu();
                        return;
                    }
                    final Intersection nearestNodeInDirection2;
                    // Moves the selection as the branch above does, over nodes instead of edges.
                    if ((nearestNodeInDirection2 = controller.nearestNodeInDirection(this.links, this.currentLink)) != this.currentLink) {
                        this.currentLink = nearestNodeInDirection2;
                        this.view.centerOnNode(nearestNodeInDirection2);
                        this.view.setSelection(nearestNodeInDirection2, this.player.getId());
                        return;
                    }
                }
                break;
            }
            case 3: {
                // Confirming the notice sends current, which setState(3) may have replaced with
                // pickStartRobber.
                if (KeyInput.isJustPressed(4) || KeyInput.isJustPressed(9)) {
                    this.dialog.hide();
                    GameFlow.sendTargetPacket(this.player, this.current, this.reverse);
                    this.openMenu();
                    return;
                }
                break;
            }
        }
    }

    public final void onExit() {
        switch (this.state) {
            case 1: {
                // Leaving the cursor phase marks the hex as accepted or not, for the piece chosen
                // by reverse.
                this.view.highlightTile(this.current, this.pages.contains(this.current), true, this.reverse);
            }
        }
    }

    public final void onPause() {
    }

    private void setState(final int state) {
        this.state = state;
        switch (state) {
            case 0: {
                (this.menu = new ListPanel2(Strings.getString(209), GameCanvas.centerX, GameCanvas.centerY, 3, CatanCanvas.layoutMetrics)).addItem(MenuItem2.imageItem(null, Strings.getString(61)));
                // Entry order matters: handleInput compares the selection with menuItem, this
                // second entry, to set reverse.
                this.menu.addItem(this.menuItem = MenuItem2.imageItem(null, Strings.getString(206)));
                this.menu.show();
                CatanCanvas.setStates(0, -1);
                return;
            }
            case 1: {
                this.links = null;
                this.currentLink = null;
                // Links are cleared, and the cursor starts on the piece's present hex.
                this.view.centerOnTile(this.current = (this.reverse ? this.navigator.getPirate() : this.navigator.getRobber()));
                if (this.reverse) {
                    this.pages = GameFlow.getGame().findWaterHexes(this.player, true);
                }
                else {
                    this.pages = GameFlow.getGame().findLandHexes(this.player, true);
                }
                // With no candidate hex, the notice phase follows.
                if (this.pages.isEmpty()) {
                    this.setState(3);
                }
                CatanCanvas.setStates(2, -1);
                return;
            }
            case 2: {
                if (this.reverse) {
                    // owned edges around the tile that belong to other players
                    final Vector vector = new Vector(6);
                    for (int i = 0; i < 6; ++i) {
                        final TrackState edge;
                        // Each of the hex's six vertices is checked, and getState() == 1 is
                        // required on top of the owner checks.
                        if ((edge = this.current.getVertex(i)).getState() == 1 && edge.hasOwner() && edge.getOwner() != this.player) {
                            vector.addElement(edge);
                        }
                    }
                    this.items = vector;
                    if (!this.items.isEmpty()) {
                        this.view.setEdgeHighlights(this.items, 1, true);
                        this.view.setSelection(this.currentItem = (TrackState)this.items.firstElement(), this.player.getId());
                    }
                }
                else if (!(this.links = this.current.getOpponentFields(this.player)).isEmpty()) {
                    this.view.setHighlights(this.links, false, true, false);
                    this.view.setSelection(this.currentLink = (Intersection)this.links.firstElement(), this.player.getId());
                }
                CatanCanvas.setStates(0, -1);
                return;
            }
            case 3: {
                // Three notices: one when reverse is set, and one when current has a type other
                // than -1, which also moves current to pickStartRobber. The third covers every
                // other case.
                if (this.reverse) {
                    this.dialog = HintPopup2.createItem(Strings.getString(206), Strings.getString(210), 3);
                }
                else if (this.current.type != -1) {
                    this.dialog = HintPopup2.createItem(Strings.getString(61), Strings.getString(211), 3);
                    this.current = this.navigator.pickStartRobber();
                }
                else {
                    this.dialog = HintPopup2.createItem(Strings.getString(61), Strings.getString(212), 3);
                }
                this.dialog.show();
                CatanCanvas.setStates(0, -1);
            }
        }
    }
}
