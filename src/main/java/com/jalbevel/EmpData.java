/*
 * Holds one employee's id, name and minutiae template bytes for Java serialization; the name has a
 * setter but no getter.
 */
package com.jalbevel;

import java.io.Serializable;

// Employee record that SecureGenCli keeps in fingers.dat
public class EmpData implements Serializable
{
    /**
     * Changing this makes fingers.dat files written earlier fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String emp_id;
    private String emp_name;
    private byte[] SG400minutiaeBuffer;

    public String getEmp_id()
    {
        return emp_id;
    }

    public void setEmp_id(String emp_id)
    {
        this.emp_id = emp_id;
    }

    public void setEmp_name(String emp_name)
    {
        this.emp_name = emp_name;
    }

    public byte[] getSG400minutiaeBuffer()
    {
        return SG400minutiaeBuffer;
    }

    public void setSG400minutiaeBuffer(byte[] SG400minutiaeBuffer)
    {
        this.SG400minutiaeBuffer = SG400minutiaeBuffer;
    }
}
