// Transpiles files of a JavaScript/TypeScript project to plain JavaScript with Babel.
//
// Usage: node transpile.js <source root> <output folder> <relative file>...
//
// For each relative file it writes <output>/<rel> (the code) and <output>/<rel>.map (a v3 source
// map back to the original file), or <output>/<rel>.error with the reason when the file cannot be
// transpiled. A failing file does not stop the others; the exit code is 0 and stderr stays empty
// unless the arguments themselves are wrong.
'use strict';

const fs = require('fs');
const path = require('path');
const babel = require('@babel/core');

const [sourceRoot, outputFolder, ...relativeFiles] = process.argv.slice(2);
if (!sourceRoot || !outputFolder) {
    console.error('Usage: node transpile.js <source root> <output folder> <relative file>...');
    process.exit(1);
}

const babelOptions = {
    babelrc: false,
    configFile: false,
    // Presets and plugins resolve from this folder's node_modules, not from the project's
    cwd: __dirname,
    sourceMaps: true,
    presets: [
        require.resolve('@babel/preset-typescript'),
        require.resolve('@babel/preset-react'),
    ],
    plugins: [
        [require.resolve('@babel/plugin-proposal-decorators'), {legacy: true}],
    ],
};

function transpileFile(relativeFile) {
    const sourceFile = path.resolve(sourceRoot, relativeFile);
    const outputFile = path.resolve(outputFolder, relativeFile);
    const mapFile = outputFile + '.map';
    const errorFile = outputFile + '.error';
    fs.mkdirSync(path.dirname(outputFile), {recursive: true});
    try {
        const result = babel.transformSync(fs.readFileSync(sourceFile, 'utf8'), {
            ...babelOptions,
            filename: sourceFile,
            sourceFileName: relativeFile,
        });
        fs.writeFileSync(outputFile, result.code);
        fs.writeFileSync(mapFile, JSON.stringify(result.map));
        fs.rmSync(errorFile, {force: true});
    } catch (e) {
        fs.writeFileSync(errorFile, String(e && e.message ? e.message : e));
        fs.rmSync(outputFile, {force: true});
        fs.rmSync(mapFile, {force: true});
    }
}

relativeFiles.forEach(transpileFile);
