package com.torvaren.app.webapp.service;

import org.springframework.stereotype.Service;

/**
 * Service of the web console; WebAppController takes it in its constructor and calls no member
 * of it yet.
 */
@Service("fileService")
public class FileService {
}
