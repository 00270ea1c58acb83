/*
 * Each @Test hands this class and the name of a plain job method to GuiHost.run, which runs that
 * method. The jobs open a screen with GuiHost.open, drive it with frame, click, type and raw mouse
 * events, then assert on callbacks or component state. reset closes the screen after every test.
 */
package com.lannonia.gui;

import static com.lannonia.gui.GuiHost.click;
import static com.lannonia.gui.GuiHost.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.ButtonComponent;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.ContextMenuComponent;
import com.lannonia.api.gui.DragSourceComponent;
import com.lannonia.api.gui.DropReceiverComponent;
import com.lannonia.api.gui.GuiComponent;
import com.lannonia.api.gui.GuiRect;
import com.lannonia.api.gui.GuiScrollBehavior;
import com.lannonia.api.gui.GuiVirtualListSnapshot;
import com.lannonia.api.gui.GuiVirtualRowRenderer;
import com.lannonia.api.gui.MenuActionItemComponent;
import com.lannonia.api.gui.MenuBarComponent;
import com.lannonia.api.gui.MenuOrientation;
import com.lannonia.api.gui.MultilineTextInputComponent;
import com.lannonia.api.gui.PagedContainerComponent;
import com.lannonia.api.gui.ScrollContainerComponent;
import com.lannonia.api.gui.TableCellComponent;
import com.lannonia.api.gui.TableComponent;
import com.lannonia.api.gui.TableRowComponent;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.api.gui.TextInputComponent;
import com.lannonia.api.gui.VirtualListComponent;
import com.lannonia.api.gui.pagination.GuiPageSize;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** GUI jobs driven by input and structured content, clicked and typed into through the managed screen. */
class GuiControlsTest {
    @AfterEach
    void reset() throws Throwable {
        GuiHost.closeScreen();
    }

    @Test
    void pressesAButtonAndTypesIntoATextInput() throws Throwable {
        GuiHost.run(getClass(), "buttonAndTextInput");
    }

    void buttonAndTextInput() {
        // An array so the lambda can increment the count.
        int[] presses = {0};
        List<String> changes = new ArrayList<>();
        GuiHost.open(root -> root.add(new ButtonComponent().text("Go").onPress(() -> presses[0]++).size(100, 30))
                .add(new TextInputComponent().position(0, 100).size(300, 30).onChange(changes::add)));
        // Centre of the 100 by 30 button at the origin.
        click(50, 15);
        // Inside the input, which spans x 0 to 300 and y 100 to 130, so it takes focus before
        // typing.
        click(150, 115);
        GuiHost.type("abc");
        assertEquals(1, presses[0]);
        // The last change carries the whole text after all three characters.
        assertEquals("abc", changes.getLast());
    }

    @Test
    void typesACharacterBeyondTheBasicPlaneIntoAMultilineInput() throws Throwable {
        GuiHost.run(getClass(), "multilineInput");
    }

    void multilineInput() {
        MultilineTextInputComponent input = new MultilineTextInputComponent();
        GuiHost.open(root -> root.add(input.size(300, 120)));
        click(150, 60);
        // One code point beyond the basic plane, written as a surrogate pair; the value must keep
        // both halves together, after the a.
        GuiHost.type("a\uD83D\uDE00");
        assertEquals("a\uD83D\uDE00", input.value());
    }

    @Test
    void expandingACollapsedSideMenuWidensItsItemsAgain() throws Throwable {
        GuiHost.run(getClass(), "collapsedSideMenu");
    }

    void collapsedSideMenu() {
        MenuActionItemComponent item = new MenuActionItemComponent().text("Rename");
        MenuBarComponent bar = new MenuBarComponent(MenuOrientation.SIDE).addItem(item);
        // Never opened on a screen: the item width is checked straight after each collapsed call,
        // in both directions.
        bar.collapsed(true);
        assertEquals(56f, item.width());
        bar.collapsed(false);
        assertEquals(280f, item.width());
    }

    @Test
    void opensAContextMenuAndRunsItsAction() throws Throwable {
        GuiHost.run(getClass(), "contextMenu");
    }

    void contextMenu() {
        int[] actions = {0};
        ContextMenuComponent menu = new ContextMenuComponent();
        menu.addItem(new MenuActionItemComponent().text("Rename").onPress(() -> actions[0]++));
        ContainerComponent target = new ContainerComponent().size(200, 200).contextMenu(menu);
        GuiHost.open(root -> root.add(target));
        // A frame at the pointer runs before the right press and again after the release, so the
        // menu is laid out before its item's box is read.
        frame(50, 50);
        // Button 1 is the secondary (right) button in GLFW numbering.
        GuiHost.screen().mouseClicked(new MouseButtonEvent(50, 50, 1), false);
        GuiHost.screen().mouseReleased(new MouseButtonEvent(50, 50, 1));
        frame(50, 50);
        var item = menu.itemsContainer().children().getFirst();
        // Five pixels into the first item's border box, so the click lands inside it.
        float x = item.layoutFragments().getFirst().borderBox().x() + 5;
        float y = item.layoutFragments().getFirst().borderBox().y() + 5;
        click(x, y);
        assertEquals(1, actions[0]);
    }

    @Test
    void dropsADraggedPayloadOnAReceiver() throws Throwable {
        GuiHost.run(getClass(), "dragAndDrop");
    }

    void dragAndDrop() {
        List<String> dropped = new ArrayList<>();
        GuiHost.open(root -> root.add(new DragSourceComponent<String>().payload("card").size(60, 60))
                .add(new DropReceiverComponent<String>().onDrop((receiver, payload) -> dropped.add(payload))
                        .position(400, 0).size(200, 200)));
        // (30, 30) lies inside the 60 by 60 drag source at the origin.
        frame(30, 30);
        GuiHost.screen().mouseClicked(new MouseButtonEvent(30, 30, 0), false);
        // Ten steps of (45, 5) move the pointer to (480, 80), inside the receiver at x 400 to 600
        // and y 0 to 200, with a frame after each step.
        for (int step = 1; step <= 10; step++) {
            GuiHost.screen().mouseDragged(new MouseButtonEvent(30 + step * 45, 30 + step * 5, 0), 45, 5);
            frame(30 + step * 45, 30 + step * 5);
        }
        // Released where the last drag step left the pointer.
        GuiHost.screen().mouseReleased(new MouseButtonEvent(480, 80, 0));
        assertEquals(List.of("card"), dropped);
    }

    @Test
    void scrollsAndMountsOnlyVisibleVirtualRows() throws Throwable {
        GuiHost.run(getClass(), "virtualRows");
    }

    void virtualRows() {
        // Rows are empty containers and bind does nothing; only mount counts are checked.
        VirtualListComponent<Integer, Integer> list = new VirtualListComponent<>(new GuiVirtualRowRenderer<Integer, Integer>() {
            @Override
            public GuiComponent<?> create(Integer key) {
                return new ContainerComponent();
            }

            @Override
            public void bind(GuiComponent<?> row, GuiVirtualListSnapshot.Entry<Integer, Integer> entry, boolean selected) {
            }
        }).items(GuiVirtualListSnapshot.of(IntStream.range(0, 1000).boxed().toList(), value -> value, value -> 20));
        ScrollContainerComponent scroll = new ScrollContainerComponent();
        scroll.position(400, 0).size(200, 100);
        // Content 1000 high inside a 100-high viewport, so the container can scroll.
        scroll.add(new ContainerComponent().size(200, 1000));
        GuiHost.open(root -> root.add(list.size(300, 200)).add(scroll));
        frame();
        assertEquals(1000, list.stats().dataRows());
        assertTrue(list.stats().mountedRows() < 30, list.stats().toString());
        // (450, 50) is inside the scroll container at x 400 to 600 and y 0 to 100; a vertical
        // amount of -3 must leave a positive offset.
        GuiHost.screen().mouseScrolled(450, 50, 0, -3);
        frame(450, 50);
        assertTrue(scroll.scrollOffset() > 0, String.valueOf(scroll.scrollOffset()));
    }

    @Test
    void scrollsSmoothlyToARequestedOffset() throws Throwable {
        GuiHost.run(getClass(), "smoothScroll");
    }

    void smoothScroll() {
        ScrollContainerComponent scroll = new ScrollContainerComponent();
        scroll.size(200, 100);
        scroll.add(new ContainerComponent().size(200, 1000));
        GuiHost.open(root -> root.add(scroll));
        frame();
        // The container's own behaviour is not smooth; the request is, so the ticks move it there.
        scroll.scrollTo(0, 300, GuiScrollBehavior.SMOOTH);
        for (int tick = 0; tick < 10; tick++) {
            // Each tick advances the smooth scroll and each frame lays it out; ten of each must
            // reach 300 within 0.01.
            Minecraft.getInstance().tick();
            frame();
        }
        assertEquals(300f, scroll.scrollOffset(), 0.01f);
    }

    @Test
    void laysOutATableAndPagesContent() throws Throwable {
        GuiHost.run(getClass(), "tableAndPages");
    }

    void tableAndPages() {
        TableCellComponent cell = new TableCellComponent();
        TableCellComponent right = new TableCellComponent();
        cell.add(new TextComponent().text("Name"));
        right.add(new TextComponent().text("Value"));
        TableComponent table = new TableComponent();
        table.add(new TableRowComponent().add(cell).add(right));
        // Each 200 by 100 page is shorter than two 60-high blocks stacked (120), so the five
        // blocks are expected to span more than one page.
        PagedContainerComponent pages = new PagedContainerComponent().pageSize(new GuiPageSize(200, 100));
        pages.position(0, 300);
        for (int block = 0; block < 5; block++) {
            pages.add(new ContainerComponent().size(180, 60).backgroundColor(RenderColor.argb(0xFF808080)));
        }
        GuiHost.open(root -> root.add(table).add(pages));
        frame();
        GuiRect left = cell.layoutFragments().getFirst().borderBox();
        // The second cell must start at or past the first cell's right edge, so the cells sit side
        // by side.
        assertTrue(left.width() > 0 && right.layoutFragments().getFirst().borderBox().x() >= left.right(), right.layoutFragments().toString());
        assertTrue(pages.pageCount() > 1, String.valueOf(pages.pageCount()));
        pages.nextPage();
        // Pages count from 0, so one nextPage moves from the first page to 1.
        assertEquals(1, pages.currentPage());
    }
}
