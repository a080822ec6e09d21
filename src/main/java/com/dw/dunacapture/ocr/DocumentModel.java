/*
 * Holds the fields read from one captured document and checks whether the set of fields needed for
 * its type is complete. The setters store plain strings, except setName, which keeps the longest
 * name it has been given. Repeated reads can therefore only lengthen the name, and clearFields
 * must be called before starting on a new document.
 */
package com.dw.dunacapture.ocr;

import java.io.Serializable;

public class DocumentModel implements Serializable {

    public String documentType;
    public String name;
    public String cpf;
    public String birthDate;
    public String address;
    public String cep;
    public String city;
    public String rg;

    public String getAddress() {
        return address;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getCep() {
        return cep;
    }

    public String getCity() {
        return city;
    }

    public String getCpf() {
        return cpf;
    }

    public String getDocumentType() {
        return documentType;
    }

    public String getName() {
        return name;
    }

    public String getRg() {
        return rg;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    /**
     * Null is ignored, and an equal or shorter name never replaces the current one; "AB", then "AB
     * CD", then "AB" leaves "AB CD".
     */
    public void setName(String name) {
        if (name != null) {
            if (this.name == null || this.name.length() < name.length()) {
                this.name = name;
            }
        }
    }

    public void setRg(String rg) {
        this.rg = rg;
    }

    /**
     * Resets every field, including the name that setName would otherwise never shorten.
     */
    public void clearFields() {
        this.documentType = null;
        this.name = null;
        this.rg = null;
        this.cpf = null;
        this.birthDate = null;
        this.address = null;
        this.cep = null;
        this.city = null;


    }
    /**
     * Recognises only the types "Conta" and "Habilitação", compared exactly and case-sensitively.
     * Conta needs name, cpf, address, cep and city; Habilitação needs name, cpf, rg and birthDate.
     * Any other type, or a null type, is never full.
     */
    public boolean isFull() {

        if (documentType != null && documentType.equals("Conta")) {
            return !(name == null || cpf == null || address == null || cep == null || city == null);

        } else if (documentType != null && documentType.equals("Habilitação")) {
            return !(name == null || cpf == null || rg == null || birthDate == null);
        }

        return false;
    }

    @Override
    public String toString() {
        // Prints one field per line; a null field prints as the text null.
        return "documentType: " + documentType + "\n" +
                "name: " + name + "\n" +
                "rg: " + rg + "\n" +
                "cpf: " + cpf + "\n" +
                "birthDate: " + birthDate + "\n" +
                "address: " + address + "\n" +
                "cep: " + cep + "\n" +
                "city: " + city;
    }
}
