/*
 * Runs text scripts through Mutators.applyScript against small nested test objects and checks the
 * resulting fields. Script lines set scalars, enums and null, create objects with new, append to
 * lists with +=, reach list elements by index, and pick a subclass for the annotated goods list by
 * its XmlElement name. Failing scripts are checked through the message of the MutatorException and
 * the message of its cause.
 */
package com.dalvaza.reflexivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.reflexivity.Mutator.MutatorException;
import com.dalvaza.reflexivity.other.Alarm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MutatorsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    enum Priority { LOW, HIGH }

    static class Item {
        String name;
        double price;
    }

    static class Book extends Item {
        String isbn;
    }

    static class Disc extends Item {
    }

    /**
     * The field types cover what the script syntax reaches: a String with a default that a later
     * line resets to null, a primitive, an enum, a nested object and two lists.
     */
    static class Order {
        String customer = "nobody";
        int quantity;
        Priority priority;
        Item item;
        List<Item> items;
        /**
         * The names Book and Disc given here are the type names that goods += new Book and goods
         * += new Disc resolve to.
         */
        @XmlElements({@XmlElement(name = "Book", type = Book.class), @XmlElement(name = "Disc", type = Disc.class)})
        List<Object> goods;
    }

    @Test
    public void scriptIsAppliedToTheObject() throws Exception {
        File script = tmp.newFile("order.txt");
        // The comment and blank lines do not make the script fail, and the last line shows that a
        // later assignment overrides an earlier one and that null is accepted.
        Files.write(script.toPath(), Arrays.asList("# an order", "", "customer = \"Ada L.\"", "quantity = 3",
            "priority = HIGH", "item = new Item", "item.price = 2.5", "items += new Item", "items[0].name = pen",
            "goods += new Book", "goods[0].isbn = 978", "goods += new Disc", "customer = null"), StandardCharsets.UTF_8);
        Order order = new Order();
        Mutators.applyScript(order, script.toURI().toURL());
        assertNull(order.customer);
        assertEquals(3, order.quantity);
        assertEquals(Priority.HIGH, order.priority);
        assertEquals(2.5, order.item.price, 0);
        assertEquals("pen", order.items.get(0).name);
        assertEquals("978", ((Book) order.goods.get(0)).isbn);
        assertTrue(order.goods.get(1) instanceof Disc);
    }

    @Test
    public void scriptSetsAFieldOfAnEnumTypeItCannotAccess() throws Exception {
        Alarm alarm = new Alarm();
        Mutators.applyScript(alarm, Arrays.asList("level = HIGH"));
        assertEquals("HIGH", alarm.level());
    }

    /**
     * Returns the exception message followed by its cause's message, so checks can span both;
     * fails the test if the script succeeds.
     */
    private static String failure(String... lines) throws Exception {
        try {
            Mutators.applyScript(new Order(), Arrays.asList(lines));
        } catch (MutatorException e) {
            return e.getMessage() + e.getCause().getMessage();
        }
        fail("the script should fail");
        return null;
    }

    @Test
    public void errorsNameTheLineAndTheClosestName() throws Exception {
        String message = failure("quantity = 1", "quantty = 2");
        assertTrue(message, message.startsWith("Error at line 2: quantty = 2\n"));
        assertTrue(message, message.contains("Do you mean 'quantity' ?"));
        message = failure("goods += new Bok");
        assertTrue(message, message.contains("No type 'Bok' for goods.") && message.contains("Do you mean 'Book' ?"));
        assertTrue(failure("quantity = three").contains("Cannot convert 'three' to int"));
        assertTrue(failure("item.name = x").contains("item is null"));
        assertTrue(failure("items += new Item", "items[1].name = x").contains("No element 1 in items[1] (size 1)"));
    }
}
