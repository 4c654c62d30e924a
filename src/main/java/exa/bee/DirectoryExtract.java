/*
 * Binds a list of Product elements. Callers build it by appending through withProduct, and JAXB
 * fills the public list field directly on unmarshal.
 */
package exa.bee;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DirectoryExtract", propOrder = {"product"})
public class DirectoryExtract {

    @XmlElement(name = "Product")
    public List<Product> product = new ArrayList<Product>();

    // Recreates the list if the public field was set to null, so callers always get a live list
    // whose changes show in this object.
    public List<Product> getProduct() {
        if (product == null) {
            product = new ArrayList<Product>();
        }
        return this.product;
    }

    // Appends in argument order and keeps duplicates; earlier entries are never cleared.
    public DirectoryExtract withProduct(Product... values) {
        for (Product value : values) {
            getProduct().add(value);
        }
        return this;
    }

    public DirectoryExtract withProduct(java.util.Collection<Product> values) {
        getProduct().addAll(values);
        return this;
    }
}
