/*
 * Starts the example Spring Boot application and scans all of org.selbero, so the SDK's components
 * are loaded together with the example.
 */
package org.selbero.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：扫描 org.selbero 以加载 SDK 的组件
 */
@SpringBootApplication(scanBasePackages = "org.selbero")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
