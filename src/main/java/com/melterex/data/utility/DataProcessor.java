/*
 * Prints a list of records, or a batch of them, to standard output behind a label.
 */
package com.melterex.data.utility;

import java.util.List;

public class DataProcessor {  

    public void processData(List<Object> data) {  
        System.out.println("Processing: " + data);  
    }  
    
    public void processBatch(List<Object> batch) {  
        System.out.println("Processing Batch: " + batch);  
    }
}
